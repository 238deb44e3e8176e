/*
 * Accepts only entries whose isFile() check passes, so directories and missing paths are rejected.
 */
package app.processing;

import java.io.File;
import java.io.FileFilter;

public final class RegularFileFilter implements FileFilter {

    public static final RegularFileFilter INSTANCE = new RegularFileFilter();

    @Override
    public final boolean accept(File file) {
        return file.isFile();
    }
}
