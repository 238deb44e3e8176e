package app.files;

import java.util.Comparator;

/**
 * Base of the project's File comparators; subclasses compare two File objects.
 */
public abstract class FileComparatorBase implements Comparator<Object> {
}
