/*
 * Declares an empty interface with no methods or constants.
 */
package app.recordings.ui;

public interface ActionCallback {

}
