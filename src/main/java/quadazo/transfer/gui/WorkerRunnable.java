package quadazo.transfer.gui;

final class WorkerRunnable implements Runnable
{
    final FileUploadHelper owner;
    private final TransferPanel worker;

    WorkerRunnable( FileUploadHelper owner, TransferPanel worker )
    {
        this.owner = owner;
        this.worker = worker;
    }

    public void run()
    {
        worker.showFileChooser();
    }
}
