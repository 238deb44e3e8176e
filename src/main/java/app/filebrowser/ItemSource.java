/*
 * Declares no methods; FileListAdapter casts each source to FileBrowserBase for its calls.
 */
package app.filebrowser;

public interface ItemSource<T> {


}
