package quadazo.transfer.gui;

public interface SaveDialogHelper
{
    boolean saveAll( FileListPanel listPanel );
    boolean saveAs( FileListPanel listPanel );
}
