package quadazo.transfer.gui;

public interface UploadOperation
{
    boolean performUpload( TransferPanel worker, String path, boolean flag );
    void finishUpload( TransferPanel worker );
}
