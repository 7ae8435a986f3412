/*
 * Runs a browser applet that lets the page or the user build a list of local files, passes that
 * list to a FileArchiver, and sends it to an upload address. loadParameters, loadDestinationUrls
 * and onInitialized read applet parameters into fields and into the archiver's limits and zip
 * settings. init then builds the TransferPanel list and the UploadProgressFrame. startTransfer
 * copies the panel's paths and the form data into the archiver before starting it. onReady reacts
 * to the outcome by showing a dialog, sending the browser to a URL or writing the server reply
 * into the page, and it resets the transfer at the end.
 */
package quadazo.transfer.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Vector;

import netscape.javascript.JSObject;
import netscape.security.PrivilegeManager;
import quadazo.transfer.archive.FileArchiver;
import quadazo.transfer.resources.CompletionDialogs;
import quadazo.transfer.resources.ResourceLoader;

/**
 * Page-callable upload applet; most public methods check isInitialized, and list edits also check
 * isTransferring, returning false, null or -1 when a check fails.
 */
public class UploadUI extends FileTransferApplet {

  /**
   * Null until init builds it; startTransfer reads its paths through applyFileSelection.
   */
  private TransferPanel fileList = null;
  /**
   * Created in init; destroy disposes it, stop hides it, and startTransfer shows it and starts its
   * progress display.
   */
  private UploadProgressFrame transferDialog = null;
  /**
   * Data given to startTransfer, handed to the archiver as the data key in applyUploadParams.
   */
  private Object transferData;
  /**
   * Read in loadParameters; when non-null, startTransfer may proceed with an empty file list and
   * no data.
   */
  private String formData;
  private boolean transferPending;
  /**
   * Starting paths from numbered parameters, collected in onInitialized and handed to the
   * TransferPanel in init.
   */
  private Vector fileNames = new Vector();
  /**
   * True from the constructor unless loadParameters reads another value.
   */
  private boolean allowAddingFiles;
  /**
   * Empty by default; onInitialized reads it from a parameter, and setFileMask changes it only
   * while idle.
   */
  private String fileMask;
  private Vector pendingFiles;
  private String pendingPath;
  private boolean showEstimatedTime;
  /**
   * Kept here for getIsUsingZip and copied into the archiver through setZipMode.
   */
  private boolean usingZip;
  /**
   * Static, so every instance reuses the parameter type resolved for the init hook and skips
   * repeating Class.forName.
   */
  static Class cachedClass;
  
  /**
   * The later casts of getTransfer() to FileArchiver rely on this archiver being the one passed to
   * the base class.
   */
  public UploadUI() {
    super (new FileArchiver());
    
    allowAddingFiles = true;
    fileMask = "";
  }

  /**
   * Adds recursively, matching the boolean overload with true. In legacy mode, a helper class
   * loaded by name does the work, and any failure to load, create or call it returns false.
   */
  public synchronized boolean addFileToUpload(String path) {
    if ((isInitialized()) && (!(isTransferring()))) {
      if (legacyMode) {
        try {
          return ((UploadOperation)Class.forName(decodeString("")).newInstance()).addPath(fileList, path, true);
        }
        catch (Exception e) {
          return false;
        }
      }

      return fileList.addPath(path, true);
    }

    return false;
  }

  /**
   * Unboxes the flag, so a null Boolean throws NullPointerException here.
   */
  public synchronized boolean addFileToUpload(String path, Boolean recursive) {
    return addFileToUpload(path, recursive.booleanValue());
  }

  /**
   * new Boolean(String) is true only for "true" in any letter case; any other text, or null, adds
   * without recursion.
   */
  public synchronized boolean addFileToUpload(String path, String recursive) {
    return addFileToUpload(path, new Boolean(recursive));
  }

  public synchronized boolean addFileToUpload(String path, boolean recursive) {
    if ((isInitialized()) && (!(isTransferring()))) {
      if (legacyMode) {
        try {
          return ((UploadOperation)Class.forName(decodeString("")).newInstance()).addPath(fileList, path, recursive);
        }
        catch (Exception e) {
          return false;
        }
      }

      return fileList.addPath(path, recursive);
    }

    return false;
  }

  /**
   * The null checks cover an init that returned early before building the panel or the dialog.
   */
  public void destroy() {
    setStatus(decodeString(""));
    if (transferDialog != null)
      transferDialog.dispose();
    if (fileList != null)
      fileList.release();
    super.destroy();
  }

  /**
   * Joins a decoded prefix with defaultString from the base class.
   */
  public String getAppletInfo() {
    StringBuffer info = new StringBuffer();
    info.append(decodeString(""));
    info.append(defaultString);
    return info.toString();
  }

  /**
   * -1 means not initialized, which keeps it apart from an empty list's 0.
   */
  public int getFileCount() {
    if (isInitialized())
      return fileList.getFileCount();

    return -1;
  }

  public String getFileDate(int index) {
    if (isInitialized()) {
      return fileList.getFileDate(index);
    }

    return null;
  }

  public String getFileMask() {
    return fileMask;
  }

  public String getFileName(int index) {
    if (isInitialized()) {
      return fileList.getFileName(index);
    }

    return null;
  }

  /**
   * Size comes from the panel in kilobytes; -1.0 means not initialized.
   */
  public double getFileSize(int index) {
    if (isInitialized()) {
      return fileList.getFileSizeKb(index);
    }

    return -1.0D;
  }

  /**
   * Copies the vector into an array in insertion order; init passes it to the TransferPanel
   * constructor.
   */
  protected String[] getFileNames() {
    String[] names = new String[fileNames.size()];
    Enumeration elements = fileNames.elements();

    for (int i = 0; elements.hasMoreElements(); i++) {
      names[i] = ((String)elements.nextElement());
    }

    return names;
  }

  public boolean getIsAllowedToAddFiles() {
    return allowAddingFiles;
  }

  public boolean getShouldShowEstimatedTime() {
    return showEstimatedTime;
  }

  public boolean getIsUsingZip() {
    return usingZip;
  }

  public int getPercentComplete() {
    if (isInitialized()) {
      return transferDialog.getProgressPercent();
    }

    return 0;
  }

  /**
   * An upload URL set by parameter or by setUploadURL takes precedence over the base class
   * address.
   */
  protected URL getServerUrl() throws Exception {
    if (((FileArchiver)getTransfer()).getUploadUrl() != null) {
      return ((FileArchiver)getTransfer()).getUploadUrl();
    }

    return super.getServerUrl();
  }

  /**
   * Returns null before init; rows {0, 2} come back as {1, 3}.
   */
  public int[] getSelectedFiles() {
    if (isInitialized()) {
      int[] selectedRows = fileList.getSelectedRows();

      int[] selectedFiles = new int[selectedRows.length];

      // rows are reported one-based
      for (int i = 0; i < selectedRows.length; i++) {
        selectedFiles[i] = (selectedRows[i] + 1);
      }

      return selectedFiles;
    }

    return null;
  }

  public String getUploadURL() {
    if (((FileArchiver)getTransfer()).getUploadUrl() != null) {
      return ((FileArchiver)getTransfer()).getUploadUrl().toString();
    }

    return null;
  }

  /**
   * Order matters: the panel and dialog must exist before setInitialized(true), because other
   * methods use them once that flag is set.
   */
  public void init() {
    super.init();

    // If the base init declines, isInitialized stays false, so the public methods remain no-ops.
    if (!(isInitializing())) {
      return;
    }

    try
    {
      // Privilege failures are ignored so that init continues where the request is refused.
      if (!(legacyMode)) {
        PrivilegeManager.enablePrivilege(decodeString(""));
      }
    }
    catch (Exception e) {
    }

    // The list either sits inside the applet or opens in its own titled frame with an icon.
    if (getIsAllowedToShowFiles()) {
      fileList = new TransferPanel(getFileNames(), this, fileDialog);
    }
    else {
      // Shrinks the applet on the page, since the list is shown in a separate frame.
      resize(1, 1);
      String title = getStringParameter(decodeString(""), ResourceLoader.getInstance(instanceKey).getString(decodeString("")));

      fileList = new TransferPanel(title, getFileNames(), this, fileDialog);

      fileList.setFrameIcon(ResourceLoader.getInstance(instanceKey).getImage(decodeString(""), this));
    }

    transferDialog = new UploadProgressFrame((FileArchiver)getTransfer(), this);

    fileDialog.setIconImage(ResourceLoader.getInstance(instanceKey).getImage(decodeString(""), this));

    // invoke an optional static hook looked up by reflection
    if (!(legacyMode)) {
      try {
        Class hookClass = Class.forName(decodeString(""));
        String methodName = decodeString("");
        Class[] parameterTypes = new Class[1];
        // The first call resolves the parameter type and caches it; a ClassNotFoundException
        // becomes NoClassDefFoundError, which the outer catch of Throwable also absorbs.
        Class parameterType = cachedClass;
        if (parameterType == null) {
          try {
            parameterType = Class.forName(decodeString(""));
          }
          catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
          }
          cachedClass = parameterType;
        }
        parameterTypes[0] = parameterType;

        Method method = hookClass.getMethod(methodName, parameterTypes);

        // Passes the Integer 1 as the single argument; the hook is a static method, so the target
        // object is ignored.
        if (method != null)
          method.invoke(hookClass, new Object[] { new Integer(1) });
      }
      catch (Throwable e)
      {
      }

    }

    if (legacyMode) {
      try
      {
        // Legacy path: runs the first public method with the decoded name, passing one null
        // argument, then stops searching.
        Class hookClass = Class.forName(decodeString(""));

        Method[] methods = hookClass.getMethods();

        for (int i = 0; i < methods.length; i++) {
          if (methods[i].getName().equals(decodeString(""))) {
            methods[i].invoke(hookClass, new Object[1]);
            break;
          }
        }
      }
      catch (Throwable e)
      {
      }
    }

    // Set last so callers never see a half-built applet as initialized.
    setInitialized(true);
  }

  /**
   * Short-circuits so fileList is not used before init has built it.
   */
  public boolean isFileListShown() {
    return isInitialized() && fileList.isShowing();
  }

  /**
   * Does nothing before init; in legacy mode, helper failures are ignored.
   */
  public void openFileDialog() {
    if (isInitialized()) if (legacyMode) {
        try {
          ((UploadOperation)Class.forName(decodeString("")).newInstance()).showFileChooser(fileList);
        }
        catch (Exception e)
        {
        }
      }
      else
        fileList.showFileChooser();
  }

  /**
   * Acts only when the transfer is still opening or has left an error text. Every path through the
   * try, including the early returns, reaches the finally block and resetTransfer.
   */
  protected void onReady()
  {
    boolean retry = retryAfterFailure;
    boolean handled = false;
    String lastError = getTransfer().getLastError();
    String redirectBase = getTransfer().getFinalUrl();

    if ((getTransfer().isOpening()) || (lastError != null)) {
      try {
        if (!(legacyMode)) {
          PrivilegeManager.enablePrivilege(decodeString(""));
          PrivilegeManager.enablePrivilege(decodeString(""));
        }

        // With no open transfer but an error text, an error URL is shown if one is set; otherwise
        // a message dialog shows the error.
        if (!(getTransfer().isOpening()))
        {
          if (getTransfer().getErrorUrl() != null) {
            getAppletContext().showDocument(getTransfer().getErrorUrl(), decodeString(""));

            handled = true;
          }
          else {
            if (!(legacyMode)) {
              PrivilegeManager.enablePrivilege(decodeString(""));
            }

            CompletionDialogs.showMessage(ResourceLoader.getInstance(instanceKey).getString(decodeString("")), lastError, instanceKey);
            handled = true;
          }

        }
        else if (lastError != null)
        {
          // A reply carrying the decoded prefix sends the browser to the URL made from everything
          // after its first 12 characters.
          if (lastError.startsWith(decodeString(""))) {
            setStatus(new StringBuffer(decodeString("")).append(lastError.substring(12)).toString());

            getAppletContext().showDocument(parseUrl(lastError.substring(12)), decodeString(""));

            handled = true;
            return;
          }

          // When the base class reports invalid dimensions, a URL parameter, if present, is shown
          // instead of the reply.
          if (!dimensionsValid) {
            URL redirectUrl = getUrlParameter(decodeString(""), null);

            if (redirectUrl != null) {
              getAppletContext().showDocument(redirectUrl, decodeString(""));

              handled = true;
              return;
            }
          }

          redirect: {
            // the server response is written into the browser page through JavaScript
            if ((redirectBase == null) || (lastError.indexOf(decodeString("")) != -1) || (lastError.indexOf(decodeString("")) != -1))
            {
              setStatus(decodeString(""));
              JSObject document = (JSObject)getWindow().getMember(decodeString(""));

              if (System.getProperty(decodeString("")).startsWith(decodeString(""))) {
                document.call(decodeString(""), null);
                document.call(decodeString(""), null);
              }

              String[] content = new String[1];
              int markerIndex = lastError.indexOf(decodeString(""));
              // The first marker's position is used if present; otherwise the second marker's
              // position is used.
              int bodyIndex = (markerIndex == -1) ? lastError.indexOf(decodeString("")) : markerIndex;
              StringBuffer page = new StringBuffer();

              // With no body marker, decoded text and the upload URL's prefix up to and including
              // its last match are spliced in just after the tag end.
              if (bodyIndex == -1) {
                int tagIndex = lastError.indexOf(decodeString(""));
                int tagEnd = lastError.indexOf("", (tagIndex == -1) ? lastError.indexOf(decodeString("")) : tagIndex);

                page.append(lastError.substring(0, tagEnd + 1));

                page.append(decodeString(""));
                page.append(decodeString(""));

                page.append(((FileArchiver)getTransfer()).getUploadUrl().toString().substring(0, ((FileArchiver)getTransfer()).getUploadUrl().toString().lastIndexOf("") + 1));

                page.append(decodeString(""));
                page.append(decodeString(""));
                page.append(decodeString(""));

                page.append(lastError.substring(tagEnd + 1));
              }
              if ((bodyIndex != -1) || retry) {
                // Splits six characters past the marker; a marker at 40 keeps characters 0 to 45
                // before the inserted text and resumes at 46.
                page.append(lastError.substring(0, bodyIndex + 6));

                page.append(decodeString(""));
                page.append(((FileArchiver)getTransfer()).getUploadUrl().toString().substring(0, ((FileArchiver)getTransfer()).getUploadUrl().toString().lastIndexOf("") + 1));

                page.append(decodeString(""));
                page.append(decodeString(""));

                page.append(lastError.substring(bodyIndex + 6));
              }

              setStatus(decodeString(""));

              content[0] = page.toString();
              // The content is written through the document only when a system property starts
              // with the decoded text.
              if (System.getProperty(decodeString("")).startsWith(decodeString(""))) {
                document.call(decodeString(""), content);
              }

              // Each history entry is assigned to the same document member, so each assignment
              // replaces the previous one and the last entry remains.
              Vector history = getTransfer().getHistory();

              Enumeration entries = history.elements();

              while (entries.hasMoreElements()) {
                String entry = (String)entries.nextElement();

                document.setMember(decodeString(""), entry);
              }

              String property = System.getProperty(decodeString(""));

              // Without retry, the page is finished here and break skips the redirect; with retry,
              // control falls through and the browser is also redirected.
              if (!retry) {
                if (property.startsWith(decodeString("")))
                {
                  document.call(decodeString(""), null);
                }
                else {
                  document.call(decodeString(""), content);
                  try {
                    document.call(decodeString(""), null);
                  }
                  catch (Exception e) {
                  }
                }
                break redirect;
              }
            }

            StringBuffer address = new StringBuffer();
            // Encodes the whole reply so that it can travel as one query value.
            String query = URLEncoder.encode(lastError);

            address.append(redirectBase);
            // Chooses between two joiners depending on whether the base already contains the
            // tested text; retry adds a further piece.
            if (redirectBase.indexOf("") != -1) {
              address.append(decodeString(""));
              if (retry)
                address.append(decodeString(""));
            }
            else {
              address.append(decodeString(""));
            }

            // keep the resulting URL within browser limits
            if (address.length() + query.length() > 2000) {
              // For example, a 150-character address plus a 1900-character encoded reply totals
              // 2050, so the reply is replaced by fixed decoded text.
              setStatus(decodeString(""));

              query = decodeString("");
            }

            address.append(query);

            setStatus(new StringBuffer(decodeString("")).append(address.toString()).toString());

            // A malformed address throws here; the outer catch logs it, and the finally block
            // still resets the transfer.
            URL resultUrl = new URL(address.toString());

            getAppletContext().showDocument(resultUrl, decodeString(""));
          }
          handled = true;
        }
      } catch (Exception e) {
        logError(decodeString(""), e);
      }
      finally {
        // Shows the default completion message only when dialogs are allowed, nothing else has
        // handled the outcome, and the transfer is still opening.
        if ((getIsAllowedToShowCompleteDialog()) && (!(handled)) && (getTransfer().isOpening()))
        {
          if (!(legacyMode)) {
            PrivilegeManager.enablePrivilege(decodeString(""));
          }

          CompletionDialogs.showMessage(ResourceLoader.getInstance(instanceKey).getString(decodeString("")), ResourceLoader.getInstance(instanceKey).getString(decodeString("")), instanceKey);
        }

        resetTransfer();
      }
    }
  }

  protected void onInitialized()
  {
    super.onInitialized();
    // Reads parameters numbered from 1 and stops at the first missing one, so with 1, 2 and 4
    // present only 1 and 2 are used.
    for (int i = 1; getStringParameter(new StringBuffer(decodeString("")).append(i).toString(), null) != null; i++) {
      String path = getStringParameter(new StringBuffer(decodeString("")).append(i).toString(), null);

      // Converts the foreign separator to the local one: "docs\a.txt" becomes "docs/a.txt" where
      // the separator is '/', and the reverse happens where it is '\'.
      if (File.separatorChar != '\\')
        path = path.replace('\\', File.separatorChar);
      else {
        path = path.replace('/', File.separatorChar);
      }

      fileNames.addElement(path);
    }

    fileMask = getStringParameter(decodeString(""), "");

    ((FileArchiver)getTransfer()).setIncludeDates(getBooleanParameter(decodeString(""), true));

    ((FileArchiver)getTransfer()).setMaxFiles(getIntParameter(decodeString(""), -1));

    ((FileArchiver)getTransfer()).setMinFiles(getIntParameter(decodeString(""), -1));

    ((FileArchiver)getTransfer()).setMaxFileSize(getLongParameter(decodeString(""), -1L));

    ((FileArchiver)getTransfer()).setMaxArchiveSize(getLongParameter(decodeString(""), -1L));

    ((FileArchiver)getTransfer()).setSequential(getBooleanParameter(decodeString(""), false));

    // Stores the zip flag here and in the archiver; the zip file name falls back to a decoded
    // default.
    usingZip = getBooleanParameter(decodeString(""), false);
    ((FileArchiver)getTransfer()).setZipMode(usingZip);
    ((FileArchiver)getTransfer()).setZipFileName(getStringParameter(decodeString(""), decodeString("")));
  }

  protected void loadParameters()
  {
    super.loadParameters();

    formData = getStringParameter(decodeString(""), null);

    // Defaults keep adding allowed and the time estimate hidden when the parameters are missing.
    allowAddingFiles = getBooleanParameter(decodeString(""), true);

    showEstimatedTime = getBooleanParameter(decodeString(""), false);
  }

  protected void loadDestinationUrls() {
    super.loadDestinationUrls();

    // The upload URL is replaced only when the parameter is present; otherwise the archiver keeps
    // its current value.
    if (getUrlParameter(decodeString(""), null) != null)
      ((FileArchiver)getTransfer()).setUploadUrl(getUrlParameter(decodeString(""), null));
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

  /**
   * Refused before init or during a transfer; otherwise the panel decides whether the path was
   * removed.
   */
  public synchronized boolean removeFileFromUpload(String path)
  {
    if ((isInitialized()) && (!(isTransferring()))) {
      return fileList.removeFile(path);
    }

    return false;
  }

  /**
   * Gives the panel the same cursor; this needs fileList built, and startTransfer calls it only
   * after checking isInitialized.
   */
  public synchronized void setCursor(Cursor cursor) {
    super.setCursor(cursor);
    fileList.setCursor(cursor);
  }

  /**
   * Before init or during a transfer, the mask is left unchanged and false is returned.
   */
  public boolean setFileMask(String mask) {
    if ((isInitialized()) && (!(isTransferring()))) {
      fileMask = mask;

      return true;
    }

    return false;
  }

  /**
   * An address that parseUrl rejects gives false; otherwise the archiver's own answer is returned.
   */
  public boolean setUploadURL(String address)
  {
    URL url = parseUrl(address);

    if (url != null) {
      return ((FileArchiver)getTransfer()).setUploadUrl(url);
    }

    return false;
  }

  public void showFileList()
  {
    // Uses super.setCursor because the local override touches fileList, which may not exist yet.
    super.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    if (isInitialized()) {
      fileList.setVisible(true);
    }

    super.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  public void start()
  {
    setStatus(decodeString(""));
    // Prepares and shows a built but hidden panel, and sets a status when the panel cannot add
    // files.
    if ((fileList != null) && (!(fileList.isShowing()))) {
      fileList.initExtension();

      if (!(fileList.canAddFiles())) {
        setStatus(decodeString(""));
      }

      fileList.setVisible(true);
    }

    super.start();
  }

  /**
   * Starts with no extra data and enabled set to true, through the Object overload.
   */
  public boolean startTransfer()
  {
    return startTransfer(null);
  }

  public boolean startTransfer(String data, Boolean enabled)
  {
    return startTransfer(data, enabled.booleanValue());
  }

  public boolean startTransfer(String data, String enabled)
  {
    return startTransfer(data, new Boolean(enabled));
  }

  public boolean startTransfer(Object data)
  {
    return startTransfer(data, true);
  }

  /**
   * Requires enabled, an idle transfer, a live applet and a finished init; an empty list with
   * neither data nor form data is refused.
   */
  public boolean startTransfer(Object data, boolean enabled)
  {
    if ((enabled) && (getTransfer().isIdle()) && (!(isDestroyed())) && (isInitialized())) {
      if ((fileList.getFileCount() == 0) && (data == null) && (formData == null)) {
        return false;
      }

      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      try
      {
        Thread.yield();

        if (fileDialog.isShowing()) {
          fileDialog.setVisible(false);
        }

        // Paths and data are pushed into the archiver before startOrResume so that the transfer
        // sees them.
        applyFileSelection();

        transferData = data;

        applyUploadParams();

        getTransfer().startOrResume();

        if (getIsAllowedToShowTransferStatus()) {
          transferDialog.setVisible(true);
        }

        // Progress tracking starts even when the status window stays hidden.
        transferDialog.beginTransfer();
      }
      catch (Exception e) {
        logError(decodeString(""), e);
        // Any failure while starting is logged and reported as false; the finally block restores
        // the cursor on both paths.
        return false;

      }
      finally
      {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }

      return true;
    }

    return false;
  }

  public void stop()
  {
    setStatus(decodeString(""));
    if (!(legacyMode)) {
      // When the two evaluated window values differ from size, stop returns before hiding windows
      // or calling super.stop.
      try {
        // keep running while the browser window still has the applet's size
        if ((getWindow() != null) && (!(size.equals(new Dimension(((Double)getWindow().eval(decodeString(""))).intValue(), ((Double)getWindow().eval(decodeString(""))).intValue())))))
          return;
      }
      catch (Exception e)
      {
        // An evaluation failure, including a non-Double result, is logged, and stop goes on to
        // hide the windows.
        logError(decodeString(""), e);
      }
    }

    if (transferDialog != null)
      transferDialog.setVisible(false);
    if (fileList != null)
      fileList.setVisible(false);

    super.stop();
  }

  /**
   * Hands the panel's current paths to the archiver; startTransfer calls it just before the upload
   * parameters.
   */
  protected void applyFileSelection() {
    ((FileArchiver)getTransfer()).setFilePaths(fileList.getFilePaths());
  }

  /**
   * Copies the form data name and the stored transfer data into the archiver.
   */
  protected void applyUploadParams()
  {
    ((FileArchiver)getTransfer()).setDataName(formData);
    ((FileArchiver)getTransfer()).setDataKey(transferData);
  }

  // decodes an obfuscated string literal with a repeating five-value XOR key
  private static String decodeString(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int length = chars.length;
    // Each character is XORed with one of five keys chosen by position modulo 5, so position 7
    // uses the third key; running the result through again restores the input.
    for (int i = 0; i < length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 37;
          break;
        case 1:
          key = 46;
          break;
        case 2:
          key = 59;
          break;
        case 3:
          key = 77;
          break;
        default:
          key = 71;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
