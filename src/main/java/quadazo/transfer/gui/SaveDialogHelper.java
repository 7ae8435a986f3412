/*
 * Opens the save-all and save-as dialogs of a download list.
 */
package quadazo.transfer.gui;

public interface SaveDialogHelper
{
    boolean saveAll( FileListPanel listPanel ) throws Exception;
    boolean saveAs( FileListPanel listPanel ) throws Exception;
}
