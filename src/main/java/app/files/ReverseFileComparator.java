package app.files;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

/**
 * Reverses the result of comparing two File objects.
 */
public class ReverseFileComparator extends FileComparatorBase implements Serializable {
    /**
     * Never null, because the constructor rejects a null delegate.
     */
    public final Comparator<File> delegate;

    /**
     * Compare two File objects and return the inverse of the result.
     *
     * @param file1 The first File to compare
     * @param file2 The second File to compare
     * @return the delegate's result for the two files in swapped order
     */
    @Override
    public int compare(Object file1, Object file2) {
        // Casting throws ClassCastException for any argument that is not a File, before the
        // delegate is called.
        final File fileA = (File) file1;
        final File fileB = (File) file2;

        // reverse result of comparator
        return delegate.compare(fileB, fileA);
    }

    /**
     * String representation of this file comparator.
     *
     * @return String representation of this file comparator
     */
    @Override
    public String toString() {
        return ReverseFileComparator.class.getSimpleName() + "[" + delegate.toString() + "]";
    }

    /**
     * Constructs a reverse file comparator.
     *
     * @param delegate Comparator to reverse
     * @throws IllegalArgumentException if {@code delegate} is null
     */
    public ReverseFileComparator(final Comparator<File> delegate) {
        // Checking here means compare and toString never dereference a null delegate.
        if (delegate == null) {
            throw new IllegalArgumentException("Delegate comparator is missing");
        }
        this.delegate = delegate;
    }
}
