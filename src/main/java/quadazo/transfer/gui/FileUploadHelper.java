/*
 * Carries out upload-list requests: adding a path runs inside a privileged action, and showing the
 * chooser is posted to the Swing event thread.
 */
package quadazo.transfer.gui;

import java.security.AccessController;

import javax.swing.SwingUtilities;

public class FileUploadHelper implements UploadOperation
{

    public FileUploadHelper()
    {
    }

    public boolean addPath(final TransferPanel fileList, final String path, final boolean recursive)
    {
		final boolean[] res = new boolean[1];
		// The action stores its outcome in res[0], read once doPrivileged returns.
		AccessController.doPrivileged(new PrivilegedUploadAction(this, res, fileList, path, recursive));
		return res[0];
    }

    public void showFileChooser(final TransferPanel fileList)
    {
		SwingUtilities.invokeLater(new ShowFileChooserRunnable(this, fileList));
    }
}
