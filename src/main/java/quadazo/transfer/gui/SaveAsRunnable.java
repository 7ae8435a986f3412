/*
 * Runs the list panel's save-as dialog and stores its boolean result in the caller's one-element
 * array, since run cannot return it.
 */
package quadazo.transfer.gui;

final class SaveAsRunnable implements Runnable
{
    final FileDownloadHelper owner;
    private final boolean[] result;
    private final FileListPanel listPanel;

    SaveAsRunnable( FileDownloadHelper owner, boolean[] result, FileListPanel listPanel )
    {
        this.owner = owner;
        this.result = result;
        this.listPanel = listPanel;
    }

    public void run()
    {
        result[0] = listPanel.openSaveAsDialog();
    }
}
