/*
 * Downloads a list of files from the web, driven either by the user through a file list panel or
 * by page script calling the public methods. Entries come from numbered page parameters that
 * onInitialized reads into fileEntries; init builds the FileListPanel from them, and startTransfer
 * copies the panel's files into the DownloadModel before starting it. TransferProgress reports
 * progress while the transfer runs, and onReady shows a dialog or opens a URL when it ends, then
 * resets the transfer. Most public methods do nothing and return a fallback value until init has
 * called setInitialized(true).
 */
package quadazo.transfer.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import netscape.security.PrivilegeManager;

import quadazo.transfer.archive.DownloadModel;
import quadazo.transfer.resources.CompletionDialogs;
import quadazo.transfer.resources.ResourceLoader;

public class DownloadUI
    extends FileTransferApplet
{

    public DownloadUI()
    {
        super(new DownloadModel());
        fileEntries = new Vector();
        fileList = null;
        progress = null;
    }

    /**
     * Adds an entry with sorting on; returns false without touching the list when the applet is
     * not initialized or either name is null.
     */
    public synchronized boolean addFileToDownload(String source, String destination)
    {
		if (isInitialized() && source != null && destination != null)
		    return fileList.addFile(source, destination, true);
		else
			return false;
    }
    
    /**
     * Unboxes sortRequest, so it must not be null.
     */
    public synchronized boolean addFileToDownload(String source, String destination, Boolean sortRequest)
    {
		return addFileToDownload(source, destination, sortRequest.booleanValue());
    }
    
    public synchronized boolean addFileToDownload(String source, String destination, boolean sortRequest)
    {
		if (isInitialized() && source != null && destination != null)
		    return fileList.addFile(source, destination, sortRequest);
		else
			return false;
    }

    /**
     * The null checks are needed because init can return before fileList and progress are built;
     * they are released before the superclass tears down.
     */
    public void destroy()
    {
        if (progress != null)
            progress.dispose();
        if (fileList != null)
            fileList.release();
        super.destroy();
    }

    public String getAppletInfo()
    {
        return (new StringBuffer(decipher(""))).append(defaultString).toString();
    }

    public String getDestinationFileName(int index)
    {
		if (isInitialized())
		    return fileList.getDestinationName(index);
		else
			return null;
    }

    /**
     * Returns -1, not 0, before initialization, so callers can tell an empty list from an unready
     * applet.
     */
    public int getFileCount()
    {
		if (isInitialized())
		    return fileList.getFileCount();
		else
			return -1;
    }

    protected Vector getFileEntries()
    {
        return fileEntries;
    }

    public boolean getIsAllowedToRenameFiles()
    {
        return allowRenaming;
    }

    public int getPercentComplete()
    {
		if (isInitialized())
		    return progress.getProgressPercent();
		else
			return 0;
    }

    /**
     * Shifts the panel's zero-based row indices to one-based file numbers; for example rows [0, 2]
     * come back as [1, 3].
     */
    public int[] getSelectedFiles()
    {
		if (isInitialized())
		{
		    int selectedRows[] = fileList.getSelectedIndices();
		    int selectedFiles[] = new int[selectedRows.length];
		    for (int i = 0; i < selectedRows.length; i++)
				selectedFiles[i] = selectedRows[i] + 1;
	
		    return selectedFiles;
		}
		else
			return null;
    }

    public boolean getShouldShowFullSourcePath()
    {
        return showFullSourcePath;
    }

    public String getSourceFileName(int index)
    {
		if (isInitialized())
		    return fileList.getSourceName(index);
		else
			return null;
    }

    /**
     * Returns 1 when the source is in the model's downloaded list. Otherwise it returns 0 while no
     * transfer runs and -1 during a transfer, and -1 before initialization.
     */
    public int getSourceFileStatus(int index)
    {
		if (isInitialized())
		{
		    if (((DownloadModel)getTransfer()).getDownloadedFiles().indexOf(fileList.getSourceName(index)) != -1)
				return 1;
		    return !isTransferring() ? 0 : -1;
		}
		else
			return -1;
    }

    public void init()
    {
        super.init();
        // The rest runs once, only while the superclass reports it is still initializing.
        if (!isInitializing())
            return;
        try
        {
            if (!legacyMode)
                PrivilegeManager.enablePrivilege(decipher(""));
        }
        catch (Exception exception) { }
        // When files may be shown, a visible panel is built first. When files are hidden or
        // retryAfterFailure is set, the applet shrinks to 1x1 and the panel is rebuilt with a
        // title and icon, replacing the first one.
        boolean showFiles = getIsAllowedToShowFiles();
        if (showFiles)
        {
            fileList = new FileListPanel(getFileEntries(), this, fileDialog);
            fileList.setVisible(true);
        }
        if (!showFiles || retryAfterFailure)
        {
            resize(1, 1);
            String title = getStringParameter(decipher(""), ResourceLoader.getInstance(instanceKey).getString(decipher("")));
            fileList = new FileListPanel(title, getFileEntries(), this, fileDialog);
            fileList.setIcon(ResourceLoader.getInstance(instanceKey).getImage(decipher(""), this));
        }
        // The progress view shares the same DownloadModel that prepareFiles later fills.
        progress = new TransferProgress((DownloadModel)getTransfer(), this);
        fileDialog.setIconImage(ResourceLoader.getInstance(instanceKey).getImage(decipher(""), this));
        fileDialog.setTitle(getStringParameter(decipher(""), ResourceLoader.getInstance(instanceKey).getString(decipher(""))));
        // Errors from this reflective lookup and call are swallowed, so init still finishes.
        try
        {
            if (!legacyMode)
            {
                Class hookClass = Class.forName(decipher(""));
                if (cachedClass == null)
                {
                    try
                    {
                        cachedClass = Class.forName(decipher(""));
                    }
                    catch (ClassNotFoundException classnotfoundexception)
                    {
                        throw new NoClassDefFoundError(classnotfoundexception.getMessage());
                    }
                }
                Method method = hookClass.getMethod(decipher(""), new Class[] {
							cachedClass });
                if (method != null)
                    method.invoke(hookClass, new Object[] {
							new Integer(0) });
            }
        }
        catch (Throwable throwable) { }
        // Set last, so the isInitialized guards only open once fileList and progress both exist.
        setInitialized(true);
    }

    public boolean isFileListShown()
    {
        return isInitialized() && fileList.isShowing();
    }

    /**
     * Runs when the transfer reports ready and returns at once if it is not opening and has no
     * error. Otherwise it picks one outcome. On failure it opens the error URL or shows the error
     * message. With no final URL it shows an optional summary dialog. With a final URL it appends
     * the file and downloaded counts and navigates there.
     */
    protected void onReady()
    {
        boolean handled = false;
        String lastError = getTransfer().getLastError();
        String finalUrl = getTransfer().getFinalUrl();
        if (!getTransfer().isOpening() && lastError == null)
            return;
        int fileCount = fileList.getFiles().size();
        int downloadedCount = ((DownloadModel)getTransfer()).getDownloadedFiles().size();
        // Summary of downloaded count against total count; for 5 files with 3 done it starts with
        // 3 and then 5.
        String summary = new StringBuffer("").append(downloadedCount).append(decipher("")).append(fileCount).append(decipher("")).toString();
        try
        {
            if (!legacyMode)
            {
                PrivilegeManager.enablePrivilege(decipher(""));
                PrivilegeManager.enablePrivilege(decipher(""));
            }
            if (!getTransfer().isOpening())
            {
                if (getTransfer().getErrorUrl() != null)
                {
                    getAppletContext().showDocument(getTransfer().getErrorUrl(), decipher(""));
                    handled = true;
                } else
                {
                    if (!legacyMode)
                        PrivilegeManager.enablePrivilege(decipher(""));
                    CompletionDialogs.showMessage(ResourceLoader.getInstance(instanceKey).getString(decipher("")), lastError, instanceKey);
                    handled = true;
                }
            } else
            if (finalUrl == null)
            {
                if (getIsAllowedToShowCompleteDialog())
                {
                    if (!legacyMode)
                        PrivilegeManager.enablePrivilege(decipher(""));
                    CompletionDialogs.showMessage(ResourceLoader.getInstance(instanceKey).getString(decipher("")), new StringBuffer(summary).append(ResourceLoader.getInstance(instanceKey).getString(decipher(""))).toString(), instanceKey);
                }
                // the completion dialog has been handled here already
                handled = true;
            } else
            {
                // The counts are appended once. When the URL contains the marker string and
                // retryAfterFailure is set, they are appended a second time.
                if (finalUrl.indexOf("") != -1)
                {
                    finalUrl = (new StringBuffer(finalUrl)).append(decipher("")).append(fileCount).append(decipher("")).append(downloadedCount).toString();
                    if (retryAfterFailure)
                        finalUrl = (new StringBuffer(finalUrl)).append(decipher("")).append(fileCount).append(decipher("")).append(downloadedCount).toString();
                } else
                {
                    finalUrl = (new StringBuffer(finalUrl)).append(decipher("")).append(fileCount).append(decipher("")).append(downloadedCount).toString();
                }
                try
                {
                    URL url = new URL(finalUrl);
                    // Marked handled before showDocument, so a navigation error caught below does
                    // not also produce the fallback dialog. Only a malformed URL leaves handled
                    // false.
                    handled = true;
                    getAppletContext().showDocument(url, decipher(""));
                }
                catch (MalformedURLException malformedurlexception) { }
            }
        }
        catch (Exception exception)
        {
            logError(decipher(""), exception);
        }
        finally
        {
            // Fallback summary dialog when no branch finished handling a successful run.
            // resetTransfer always follows, even after an exception.
            if (getIsAllowedToShowCompleteDialog() && !handled && getTransfer().isOpening())
            {
                if (!legacyMode)
                    PrivilegeManager.enablePrivilege(decipher(""));
                CompletionDialogs.showMessage(ResourceLoader.getInstance(instanceKey).getString(decipher("")), new StringBuffer(summary).append(ResourceLoader.getInstance(instanceKey).getString(decipher(""))).toString(), instanceKey);
            }
            resetTransfer();
        }
    }

    /**
     * In legacy mode a helper class is loaded by name and given the panel. Any failure there,
     * including a missing class, returns false.
     */
    public boolean openSaveAllDialog()
    {
        if (isInitialized())
            if (legacyMode)
                try
                {
                    return ((SaveDialogHelper)Class.forName(decipher("")).newInstance()).saveAll(fileList);
                }
                catch (Exception exception)
                {
                    return false;
                }
            else
                return fileList.openSaveAllDialog();
        else
			return false;
    }

    public boolean openSaveAsDialog()
    {
        if (isInitialized())
            if (legacyMode)
                try
                {
                    return ((SaveDialogHelper)Class.forName(decipher("")).newInstance()).saveAs(fileList);
                }
                catch (Exception exception)
                {
                    return false;
                }
            else
                return fileList.openSaveAsDialog();
        else
			return false;
    }

    /**
     * Reads numbered entries from 1 upward until the pair of parameters for one index is missing.
     * checkEntry alternates between checking that both parameters of entry i exist and reading
     * them. In retry mode the first entry is read without that check.
     */
    protected void onInitialized()
    {
        boolean retry = retryAfterFailure;
        super.onInitialized();
        int i = 1;

        // when set, both parameters of entry i must be present before it is read
        boolean checkEntry = !retry;
        while (true) 
        {
            if (checkEntry)
            {
                if (getStringParameter((new StringBuffer(decipher(""))).append(i).toString(), null) != null && getStringParameter((new StringBuffer(decipher(""))).append(i).toString(), null) != null)
                {
                    checkEntry = false;
                    continue;
                }
                return;
            }
            
            String path = getStringParameter((new StringBuffer(decipher(""))).append(i).toString(), null);
			// Converts the path to the local separator. Off Windows, backslashes always become the
			// separator and forward slashes do too in retry mode. On Windows, forward slashes
			// become backslashes.
			if (File.separatorChar != '\\')
	        {
			    path = path.replace('\\', File.separatorChar);
			    if (retry)
			        path = path.replace('/', File.separatorChar);	        		
    		}
	        else
	            path = path.replace('/', File.separatorChar);
    		
            URL url = null;
            // An entry whose URL parameter does not yield a URL is skipped, but i still advances,
            // so later entries are read.
            if ((url = getUrlParameter((new StringBuffer(decipher(""))).append(i).toString(), null)) != null)
                fileEntries.addElement(new String[] {
		    			url.toString(), path						
				});

            i++;
            checkEntry = true;
        }
    }

    /**
     * Both flags default to true when their parameters are absent.
     */
    protected void loadParameters()
    {
        super.loadParameters();
        allowRenaming = getBooleanParameter(decipher(""), true);
        showFullSourcePath = getBooleanParameter(decipher(""), true);
    }

    public synchronized void removeAll()
    {
		if (isInitialized())
		    fileList.removeAll();
    }

    public synchronized void removeAllSelected()
    {
        if (isInitialized())
            fileList.removeSelected();
    }

    public synchronized boolean removeFileFromDownload(String source)
    {
		if (isInitialized())
		    return fileList.removeFile(source);
		else
			return false;
    }

    public synchronized boolean renameFileToDownload(String source, String destination)
    {
		if (isInitialized())
		    return fileList.renameFile(source, destination);
		else
			return false;
    }


    /**
     * Also sets the cursor on the file list, so fileList must already exist.
     */
    public synchronized void setCursor(Cursor cursor)
    {
        super.setCursor(cursor);
        fileList.setCursor(cursor);
    }

    public void showFileList()
    {
        // Shows a wait cursor only while the panel is being made visible.
        super.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (isInitialized())
            fileList.setVisible(true);
        super.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    public void start()
    {
        setStatus(decipher(""));
        if (getIsAllowedToShowFiles() && !fileList.isShowing())
            fileList.setVisible(true);
        super.start();
    }

    /**
     * Refuses to start unless the transfer is idle and the applet is live and initialized. The
     * file dialog is hidden first, and the panel's files are copied into the model before
     * startOrResume.
     */
    public boolean startTransfer()
    {
        if (!getTransfer().isIdle() || isDestroyed() || !isInitialized())
            return false;
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try
        {
            Thread.yield();
            if (fileDialog.isShowing())
                fileDialog.setVisible(false);
            prepareFiles();
            getTransfer().startOrResume();
            if (getIsAllowedToShowTransferStatus())
                progress.setVisible(true);
            progress.beginTransfer();
        }
        catch (Exception exception)
        {
            // Any failure while starting is logged and reported as false; the finally block still
            // restores the default cursor.
            logError(decipher(""), exception);
            return false;
        }
        finally
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        return true;
    }

    /**
     * Outside legacy mode, if the window's evaluated size differs from size, it returns early.
     * That skips hiding the views and super.stop. If the size check throws, the error is logged
     * and the views are still hidden.
     */
    public void stop()
    {
        setStatus(decipher(""));
        if (!legacyMode)
            try
            {
                if (getWindow() != null && !size.equals(new Dimension(((Double)getWindow().eval(decipher(""))).intValue(), ((Double)getWindow().eval(decipher(""))).intValue())))
                    return;
            }
            catch (Exception exception)
            {
                logError(decipher(""), exception);
            }
        if (progress != null)
            progress.setVisible(false);
        if (fileList != null)
            fileList.setVisible(false);
        super.stop();
    }

    /**
     * Must run before startOrResume so the model downloads the panel's current list.
     */
    protected void prepareFiles()
    {
        ((DownloadModel)getTransfer()).setFiles(fileList.getFiles());
    }



    /**
     * Pairs of {source URL, local path} collected by onInitialized and given to the FileListPanel.
     */
    private Vector fileEntries;
    private boolean allowRenaming = true;
    private boolean showFullSourcePath;
    private FileListPanel fileList;
    private TransferProgress progress;
    static Class cachedClass;

	/**
	 * XORs each character with one of five constants chosen by its index mod 5, and returns a
	 * string of the same length.
	 */
	private static String decipher(String s)
	{
		char[] ac = s.toCharArray();
		char[] ac1 = ac;
		int i = 0;
		for (int j = ac1.length; i < j; i++)
		{
			int k = i;
			char c = ac[k];
			switch (i % 5)
			{
			case 0:
				ac[k] = (char)(c ^ 0x53);
				break;

			case 1:
				ac[k] = (char)(c ^ 0x18);
				break;

			case 2:
				ac[k] = (char)(c ^ 0x39);
				break;

			case 3:
				ac[k] = (char)(c ^ 0x71);
				break;

			case 4:
				ac[k] = (char)(c ^ 0x1f);
				break;
			default: 
				break;
			}
		}

		return new String(ac);
	}

}
