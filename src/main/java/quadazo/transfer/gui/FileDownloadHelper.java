/*
 * Legacy-mode save helper for DownloadUI: each call runs a save runnable on the Swing event
 * thread, waits for it with invokeAndWait, and returns the result read from a one-element array
 * handed to it.
 */
package quadazo.transfer.gui;

import javax.swing.SwingUtilities;

public class FileDownloadHelper implements SaveDialogHelper
{

    public FileDownloadHelper()
    {
    }

    public boolean saveAll(final FileListPanel listPanel) throws Exception
    {
		final boolean[] res = new boolean[1];
		SwingUtilities.invokeAndWait(new SaveAllRunnable(this, res, listPanel));
		// res[0] keeps Java's default false unless the runnable stores a result.
		return res[0];
    }

    public boolean saveAs(final FileListPanel listPanel) throws Exception
    {
		final boolean[] res = new boolean[1];
		SwingUtilities.invokeAndWait(new SaveAsRunnable(this, res, listPanel));
		return res[0];
    }
}
