/*
 * Holds one recorded video: its display name, its file and a thumbnail bitmap. The thumbnail
 * starts null and, once set, is reused by the list rows and the preview dialog. Equality and the
 * hash code use only name and file, so the thumbnail never affects them.
 */
package app.recordings.ui;

import android.graphics.Bitmap;

import java.io.File;
import java.util.Objects;

public final class RecordVideo {

    public final String name;
    public final File file;
    public Bitmap thumbnail;

    public RecordVideo(String name, File file) {
        this.name = name;
        this.file = file;
    }

    public final String getName() {
        return this.name;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof RecordVideo) {
                RecordVideo recordVideo = (RecordVideo) other;
                if (Objects.equals(name, recordVideo.name) && Objects.equals(file, recordVideo.file)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A null field counts as 0; for example, a name hash of 5 and a file hash of 7 give 5 * 31
        // + 7 = 162.
        int hashCode = (name != null ? name.hashCode() : 0) * 31;
        return hashCode + (file != null ? file.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "RecordVideo(name=" + name + ", path=" + file + ")";
    }
}
