package quadazo.transfer.gui;

import java.security.AccessController;

import javax.swing.SwingUtilities;

public class FileUploadHelper implements UploadOperation
{

    public FileUploadHelper()
    {
    }

    public boolean performUpload(final TransferPanel worker, final String path, final boolean flag)
    {
		final boolean[] res = new boolean[1];
		AccessController.doPrivileged(new PrivilegedUploadAction(this, res, worker, path, flag));
		return res[0];
    }

    public void finishUpload(final TransferPanel worker)
    {
		SwingUtilities.invokeLater(new WorkerRunnable(this, worker));
    }
}
