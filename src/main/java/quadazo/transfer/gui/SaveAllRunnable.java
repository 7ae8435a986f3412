/*
 * Runs the list panel's save-all dialog and stores its boolean result in the caller's one-element
 * array, since run cannot return it.
 */
package quadazo.transfer.gui;

final class SaveAllRunnable implements Runnable
{
    final FileDownloadHelper owner;
    private final boolean[] result;
    private final FileListPanel listPanel;

    SaveAllRunnable( FileDownloadHelper owner, boolean[] result, FileListPanel listPanel )
    {
        this.owner = owner;
        this.result = result;
        this.listPanel = listPanel;
    }

    public void run()
    {
        result[0] = listPanel.openSaveAllDialog();
    }
}
