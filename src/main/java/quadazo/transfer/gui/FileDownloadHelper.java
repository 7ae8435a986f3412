package quadazo.transfer.gui;

import javax.swing.SwingUtilities;

public class FileDownloadHelper implements SaveDialogHelper
{

    public FileDownloadHelper()
    {
    }

    public boolean saveAll(final FileListPanel listPanel)
    {
		final boolean[] res = new boolean[1];
		SwingUtilities.invokeLater(new SaveAllRunnable(this, res, listPanel));
		return res[0];
    }

    public boolean saveAs(final FileListPanel listPanel)
    {
		final boolean[] res = new boolean[1];
		SwingUtilities.invokeLater(new SaveAsRunnable(this, res, listPanel));
		return res[0];
    }
}
