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

    public synchronized boolean addFileToDownload(String s, String s1)
    {
		if (isInitialized() && s != null && s1 != null)
		    return fileList.addFile(s, s1, true);
		else
			return false;
    }
    
    public synchronized boolean addFileToDownload(String s, String s1, Boolean obj1)
    {
		return addFileToDownload(s, s1, obj1.booleanValue());
    }
    
    public synchronized boolean addFileToDownload(String s, String s1, boolean flag)
    {
		if (isInitialized() && s != null && s1 != null)
		    return fileList.addFile(s, s1, flag);
		else
			return false;
    }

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

    public String getDestinationFileName(int i)
    {
		if (isInitialized())
		    return fileList.getDestinationName(i);
		else
			return null;
    }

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

    public int[] getSelectedFiles()
    {
		if (isInitialized())
		{
		    int ai[] = fileList.getSelectedIndices();
		    int ai1[] = new int[ai.length];
		    for (int i = 0; i < ai.length; i++)
				ai1[i] = ai[i] + 1;
	
		    return ai1;
		}
		else
			return null;
    }

    public boolean getShouldShowFullSourcePath()
    {
        return showFullSourcePath;
    }

    public String getSourceFileName(int i)
    {
		if (isInitialized())
		    return fileList.getSourceName(i);
		else
			return null;
    }

    public int getSourceFileStatus(int i)
    {
		if (isInitialized())
		{
		    if (((DownloadModel)getTransfer()).getDownloadedFiles().indexOf(fileList.getSourceName(i)) != -1)
				return 1;
		    return !isTransferring() ? 0 : -1;
		}
		else
			return -1;
    }

    public void init()
    {
        super.init();
        if (!isInitializing())
            return;
        try
        {
            if (!legacyMode)
                PrivilegeManager.enablePrivilege(decipher(""));
        }
        catch (Exception exception) { }
        boolean showFiles = getIsAllowedToShowFiles();
        if (showFiles)
        {
            fileList = new FileListPanel(getFileEntries(), this, fileDialog);
            fileList.setVisible(true);
        }
        if (!showFiles || retryAfterFailure)
        {
            resize(1, 1);
            String s = getStringParameter(decipher(""), ResourceLoader.getInstance(instanceKey).getString(decipher("")));
            fileList = new FileListPanel(s, getFileEntries(), this, fileDialog);
            fileList.setIcon(ResourceLoader.getInstance(instanceKey).getImage(decipher(""), this));
        }
        progress = new TransferProgress((DownloadModel)getTransfer(), this);
        fileDialog.setIconImage(ResourceLoader.getInstance(instanceKey).getImage(decipher(""), this));
        fileDialog.setTitle(getStringParameter(decipher(""), ResourceLoader.getInstance(instanceKey).getString(decipher(""))));
        try
        {
            if (!legacyMode)
            {
                Class class1 = Class.forName(decipher(""));
                if (loadedClass == null)
                {
                    try
                    {
                        loadedClass = Class.forName(decipher(""));
                    }
                    catch (ClassNotFoundException classnotfoundexception)
                    {
                        throw new NoClassDefFoundError(classnotfoundexception.getMessage());
                    }
                }
                Method method = class1.getMethod(decipher(""), new Class[] {
							loadedClass });
                if (method != null)
                    method.invoke(class1, new Object[] {
							new Integer(0) });
            }
        }
        catch (Throwable throwable) { }
        setInitialized(true);
    }

    public boolean isFileListShown()
    {
        return isInitialized() && fileList.isShowing();
    }

    protected void onReady()
    {
        boolean flag = false;
        String s = getTransfer().getLastError();
        String s1 = getTransfer().getFinalUrl();
        if (!getTransfer().isOpening() && s == null)
            return;
        int i = fileList.getFiles().size();
        int j = ((DownloadModel)getTransfer()).getDownloadedFiles().size();
        String s2 = (new StringBuffer(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(""))))
					.append(j)
			.append(decipher(""))
			.append(i)
			.append(decipher(""))))))
				.toString();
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
                    flag = true;
                } else
                {
                    if (!legacyMode)
                        PrivilegeManager.enablePrivilege(decipher(""));
                    CompletionDialogs.showMessage(ResourceLoader.getInstance(instanceKey).getString(decipher("")), s, instanceKey);
                    flag = true;
                }
            } else
            if (s1 == null)
            {
                if (getIsAllowedToShowCompleteDialog())
                {
                    if (!legacyMode)
                        PrivilegeManager.enablePrivilege(decipher(""));
                    CompletionDialogs.showMessage(ResourceLoader.getInstance(instanceKey).getString(decipher("")), new StringBuffer(String.valueOf(s2)).append(ResourceLoader.getInstance(instanceKey).getString(decipher(""))).toString(), instanceKey);
                }
                // the completion dialog has been handled here already
                flag = true;
            } else
            {
                if (s1.indexOf("") != -1)
                {
                    s1 = (new StringBuffer(String.valueOf(String.valueOf(s1)))).append(decipher("")).append(i).append(decipher("")).append(j).toString();
                    if (retryAfterFailure)
                        s1 = (new StringBuffer(String.valueOf(String.valueOf(s1)))).append(decipher("")).append(i).append(decipher("")).append(j).toString();
                } else
                {
                    s1 = (new StringBuffer(String.valueOf(String.valueOf(s1)))).append(decipher("")).append(i).append(decipher("")).append(j).toString();
                }
                try
                {
                    URL url = new URL(s1);
                    flag = true;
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
            if (getIsAllowedToShowCompleteDialog() && !flag && getTransfer().isOpening())
            {
                if (!legacyMode)
                    PrivilegeManager.enablePrivilege(decipher(""));
                CompletionDialogs.showMessage(ResourceLoader.getInstance(instanceKey).getString(decipher("")), new StringBuffer(String.valueOf(s2)).append(ResourceLoader.getInstance(instanceKey).getString(decipher(""))).toString(), instanceKey);
            }
            resetTransfer();
        }
    }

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

    protected void onInitialized()
    {
        boolean retry = retryAfterFailure;
        super.onInitialized();
        int i = 1;

        // when set, both parameters of entry i must be present before it is read
        boolean flag = !retry;
        while (true) 
        {
            if (flag)
            {
                if (getStringParameter((new StringBuffer(decipher(""))).append(i).toString(), (String)null) != null && getStringParameter((new StringBuffer(decipher(""))).append(i).toString(), (String)null) != null)
                {
                    flag = false;
                    continue;
                }
                return;
            }
            
            String s = getStringParameter((new StringBuffer(decipher(""))).append(i).toString(), (String)null);
			if (File.separatorChar != '\\')
	        {
			    s = s.replace('\\', File.separatorChar);
			    if (retry)
			        s = s.replace('/', File.separatorChar);	        		
    		}
	        else
	            s = s.replace('/', File.separatorChar);
    		
            URL url = null;
            if ((url = getUrlParameter((new StringBuffer(decipher(""))).append(i).toString(), (URL)null)) != null)
                fileEntries.addElement(new String[] {
		    			url.toString(), s						
				});

            i++;
            flag = true;
        }
    }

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

    public synchronized boolean removeFileFromDownload(String s)
    {
		if (isInitialized())
		    return fileList.removeFile(s);
		else
			return false;
    }

    public synchronized boolean renameFileToDownload(String s, String s1)
    {
		if (isInitialized())
		    return fileList.renameFile(s, s1);
		else
			return false;
    }


    public synchronized void setCursor(Cursor cursor)
    {
        super.setCursor(cursor);
        fileList.setCursor(cursor);
    }

    public void showFileList()
    {
        super.setCursor(Cursor.getPredefinedCursor(3));
		if (isInitialized())
            fileList.setVisible(true);
        super.setCursor(Cursor.getPredefinedCursor(0));
    }

    public void start()
    {
        setStatus(decipher(""));
        if (getIsAllowedToShowFiles() && !fileList.isShowing())
            fileList.setVisible(true);
        super.start();
    }

    public boolean startTransfer()
    {
        if (!getTransfer().isIdle() || isDestroyed() || !isInitialized())
            return false;
        setCursor(Cursor.getPredefinedCursor(3));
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
            logError(decipher(""), exception);
            return false;
        }
        finally
        {
            setCursor(Cursor.getPredefinedCursor(0));
        }
        return true;
    }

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

    protected void prepareFiles()
    {
        ((DownloadModel)getTransfer()).setFiles(fileList.getFiles());
    }



    private Vector fileEntries;
    private boolean allowRenaming = true;
    private boolean showFullSourcePath;
    private FileListPanel fileList;
    private TransferProgress progress;
    static Class loadedClass;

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
