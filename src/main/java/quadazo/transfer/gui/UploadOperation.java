/*
 * Declares two operations on a TransferPanel: adding a path, optionally recursively, and showing a
 * file chooser.
 */
package quadazo.transfer.gui;

public interface UploadOperation
{
    boolean addPath( TransferPanel fileList, String path, boolean recursive );
    void showFileChooser( TransferPanel fileList );
}
