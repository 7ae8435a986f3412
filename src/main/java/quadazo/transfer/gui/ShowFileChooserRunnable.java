/*
 * Shows a transfer panel's file chooser when run; FileUploadHelper posts it to the Swing event
 * thread.
 */
package quadazo.transfer.gui;

final class ShowFileChooserRunnable implements Runnable
{
    final FileUploadHelper owner;
    private final TransferPanel fileList;

    ShowFileChooserRunnable( FileUploadHelper owner, TransferPanel fileList )
    {
        this.owner = owner;
        this.fileList = fileList;
    }

    public void run()
    {
        fileList.showFileChooser();
    }
}
