package quadazo.transfer.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import netscape.security.PrivilegeManager;

import quadazo.transfer.a.DownloadModel;
import quadazo.transfer.b.MessageBox;
import quadazo.transfer.b.Resources;

public class DownloadUI
    extends TransferApplet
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
        progress.dispose();
        fileList.release();
        super.destroy();
    }

    public String getAppletInfo()
    {
        return (new StringBuffer(decipher(""))).append(infoText).toString();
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
		    return progress.getPercentComplete();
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
		    if (((DownloadModel)getModel()).getDownloadedFiles().indexOf(fileList.getSourceName(i)) != -1)
				return 1;
		    return !isTransferring() ? 0 : -1;
		}
		else
			return -1;
    }

    public void init()
    {
        super.init();
        if (!isReady())
            return;
        try
        {
            if (!useHelper)
                PrivilegeManager.enablePrivilege(decipher(""));
        }
        catch (Exception exception) { }
        boolean showFiles = getIsAllowedToShowFiles();
        if (showFiles)
        {
            fileList = new FileListPanel(getFileEntries(), this, frame);
            fileList.setVisible(true);
        }
        if (!showFiles || legacy != 0)
        {
            resize(1, 1);
            String s = getParam(decipher(""), Resources.forApplet(applet).getString(decipher("")));
            fileList = new FileListPanel(s, getFileEntries(), this, frame);
            fileList.setIcon(Resources.forApplet(applet).getImage(decipher(""), this));
        }
        progress = new TransferProgress((DownloadModel)getModel(), this);
        frame.setIconImage(Resources.forApplet(applet).getImage(decipher(""), this));
        frame.setTitle(getParam(decipher(""), Resources.forApplet(applet).getString(decipher(""))));
        try
        {
            if (!useHelper)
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
        setReady(true);
    }

    public boolean isFileListShown()
    {
        return fileList.isShowing();
    }

    protected void notifyCompletion()
    {
        boolean flag = false;
        String s = getModel().getErrorMessage();
        String s1 = getModel().getRedirectUrl();
        if (!getModel().isSuccessful() && s == null)
            return;
        int i = fileList.getFiles().size();
        int j = ((DownloadModel)getModel()).getDownloadedFiles().size();
        String s2 = (new StringBuffer(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(""))))
					.append(j)
			.append(decipher(""))
			.append(i)
			.append(decipher(""))))))
				.toString();
        try
        {
            if (!useHelper)
            {
                PrivilegeManager.enablePrivilege(decipher(""));
                PrivilegeManager.enablePrivilege(decipher(""));
            }
            if (!getModel().isSuccessful())
            {
                if (getModel().getErrorUrl() != null)
                {
                    getAppletContext().showDocument(getModel().getErrorUrl(), decipher(""));
                    flag = true;
                } else
                {
                    if (!useHelper)
                        PrivilegeManager.enablePrivilege(decipher(""));
                    MessageBox.show(Resources.forApplet(applet).getString(decipher("")), s, applet);
                    flag = true;
                }
            } else
            if (s1 == null)
            {
                if (getIsAllowedToShowCompleteDialog())
                {
                    if (!useHelper)
                        PrivilegeManager.enablePrivilege(decipher(""));
                    MessageBox.show(Resources.forApplet(applet).getString(decipher("")), new StringBuffer(String.valueOf(s2)).append(Resources.forApplet(applet).getString(decipher(""))).toString(), applet);
                }
                // the completion dialog has been handled here already
                flag = true;
            } else
            {
                if (s1.indexOf("") != -1)
                {
                    s1 = (new StringBuffer(String.valueOf(String.valueOf(s1)))).append(decipher("")).append(i).append(decipher("")).append(j).toString();
                    if (legacy != 0)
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
            showError(decipher(""), exception);
        }
        finally
        {
            if (getIsAllowedToShowCompleteDialog() && !flag && getModel().isSuccessful())
            {
                if (!useHelper)
                    PrivilegeManager.enablePrivilege(decipher(""));
                MessageBox.show(Resources.forApplet(applet).getString(decipher("")), new StringBuffer(String.valueOf(s2)).append(Resources.forApplet(applet).getString(decipher(""))).toString(), applet);
            }
            finishTransfer();
        }
    }

    public boolean openSaveAllDialog()
    {
        if (isInitialized())
            if (useHelper)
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
            if (useHelper)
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

    protected void readParameters()
    {
        int legacyMode = legacy;
        super.readParameters();
        int i = 1;

        // when set, both parameters of entry i must be present before it is read
        boolean flag = legacyMode == 0;
        while (true) 
        {
            if (flag)
            {
                if (getParam((new StringBuffer(decipher(""))).append(i).toString(), (String)null) != null && getParam((new StringBuffer(decipher(""))).append(i).toString(), (String)null) != null)
                {
                    flag = false;
                    continue;
                }
                return;
            }
            
            String s = getParam((new StringBuffer(decipher(""))).append(i).toString(), (String)null);
			if (File.separatorChar != '\\')
	        {
			    s = s.replace('\\', File.separatorChar);
			    if (legacyMode != 0)
			        s = s.replace('/', File.separatorChar);	        		
    		}
	        else
	            s = s.replace('/', File.separatorChar);
    		
            URL url = null;
            if ((url = getURLParam((new StringBuffer(decipher(""))).append(i).toString(), (URL)null)) != null)
                fileEntries.addElement(new String[] {
		    			url.toString(), s						
				});

            i++;
            flag = true;
        }
    }

    protected void readFlags()
    {
        super.readFlags();
        allowRenaming = getBooleanParam(decipher(""), true);
        showFullSourcePath = getBooleanParam(decipher(""), true);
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
        if (!getModel().isReadyToStart() || isBusy() || !isInitialized())
            return false;
        setCursor(Cursor.getPredefinedCursor(3));
        try
        {
            Thread.yield();
            if (frame.isShowing())
                frame.setVisible(false);
            prepareFiles();
            getModel().prepareTransfer();
            if (getIsAllowedToShowTransferStatus())
                progress.setVisible(true);
            progress.begin();
        }
        catch (Exception exception)
        {
            showError(decipher(""), exception);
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
        if (!useHelper)
            try
            {
                if (getWindow() != null && !expectedSize.equals(new Dimension(((Double)getWindow().eval(decipher(""))).intValue(), ((Double)getWindow().eval(decipher(""))).intValue())))
                    return;
            }
            catch (Exception exception)
            {
                showError(decipher(""), exception);
            }
        progress.setVisible(false);
        fileList.setVisible(false);
        super.stop();
    }

    protected void prepareFiles()
    {
        ((DownloadModel)getModel()).setFiles(fileList.getFiles());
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
