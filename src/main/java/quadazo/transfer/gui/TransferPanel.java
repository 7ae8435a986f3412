/*
 * Manages a list of files chosen for upload and shows it as a table with add, remove and optional
 * transfer buttons, either inside the host upload UI or in its own frame. Files arrive from the
 * chooser dialog, constructor arguments, addPath or addFiles, pass through addFileOrDirectory,
 * which skips duplicates and expands directories recursively, and become FileRow entries keyed by
 * path. Row changes are followed by updateSummary, which parses the size column again to rebuild
 * the frame title, summary row and time estimate. The constructors run buildLayout once; release
 * detaches the panel's listeners and clears uploadUI and fileChooser, so it must be the last call.
 */
package quadazo.transfer.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

import netscape.security.PrivilegeManager;
import quadazo.transfer.resources.FileRow;
import quadazo.transfer.resources.FileTable;
import quadazo.transfer.resources.GridPanel;
import quadazo.transfer.resources.ImageButton;
import quadazo.transfer.resources.ResourceLoader;

/**
 * Acts as its own listener for the buttons, the chooser and the table, telling them apart by event
 * source in actionPerformed; it also passes itself as the FileSink argument to the reflectively
 * built extension.
 */
public class TransferPanel extends Panel implements ActionListener, FileSink {
   /**
    * Formats the last-modified column with short date and time styles of the default locale.
    */
   private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
   //VIEW ELEMENTS
   private GridPanel gridPanel;
   /**
    * Holds either uploadUI itself (embedded mode) or a new Frame (separate window); every check of
    * container != uploadUI is how the code tells the two modes apart.
    */
   public Container container;
   public UploadUI uploadUI;
   public FileChooserDialog fileChooser;
   /**
    * Chooses which separator addPath and removeFile rewrite to the platform separator: backslashes
    * when false, forward slashes when true.
    */
   public boolean forwardSlashPaths;
   /**
    * When false, addFileOrDirectory enables a browser privilege before touching files; when true,
    * initExtension and removeFileDrop do their reflective work instead.
    */
   protected boolean restricted;
   public ImageButton transferButton;
   public ImageButton addButton;
   public ImageButton removeButton;
   public FileTable fileTable;
   protected Image tableIcon = null;
   protected Image defaultFileIcon = null;
   protected Image removeIcon = null;
   protected Image addIcon = null;
   protected Image transferIcon = null;
   protected Image extraIcon = null;
   protected String countPrefix = null;
   protected String sizePrefix = null;
   protected String timePrefix = null;
   protected String uploadText = null;
   protected String transferText = null;
   protected String addText = null;
   protected String removeText = null;
   protected String title = null;
   /**
    * Set in buildLayout to the same array as the table header labels; updateSummary reads indexes
    * 0 to 2, so it must be set before the first update.
    */
   protected String summaryLabels[] = null;
   
   /**
    * Shared by all instances; the static block caps it at two fraction digits, so 1536.456 formats
    * as 1536.46, apart from locale grouping.
    */
   public static final NumberFormat sizeFormat = NumberFormat.getNumberInstance();
   
   /**
    * Loaded lazily on the first initExtension call and then reused by every instance.
    */
   static Class printStreamClass;   
   static Class componentClass;
   static Class fileSinkClass;
   
   static {
      sizeFormat.setMaximumFractionDigits(2);
   }
   
   /**
    * Embedded mode: the panel lays itself out inside uploadUI and title stays null.
    */
   public TransferPanel(String args[], UploadUI uploadUI, FileChooserDialog fileChooserDialog) {
      restricted = !System.getProperty(decodeString("")).startsWith(decodeString(""));
      this.uploadUI = uploadUI;
      this.container = this.uploadUI;
      this.fileChooser = fileChooserDialog;
      forwardSlashPaths = File.separator.equals("");
      buildLayout(args);
   }
   
   /**
    * Separate-window mode: a new Frame with the given title becomes the container.
    */
   public TransferPanel(String title, String[] args, UploadUI uploadUI, FileChooserDialog fileChooserDialog) {
      this.title = title;
      restricted = !System.getProperty(decodeString("")).startsWith(decodeString(""));
      this.uploadUI = uploadUI;
      this.container = new Frame(title);
      this.fileChooser = fileChooserDialog;
      forwardSlashPaths = File.separator.equals("");
      buildLayout(args);
   }
   
   /**
    * The add branch wraps the chooser setup in a wait cursor and restores the default cursor
    * afterwards.
    */
   public void actionPerformed(ActionEvent e) {
      if (e.getSource() == addButton) {
         uploadUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         onAddAction();
         uploadUI.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
      else if (e.getSource() == removeButton) {
         onRemoveAction();
      }
      else if (e.getSource() == fileChooser) {
         // Only a chooser event with the matching command adds the chosen files and remembers the
         // chooser's directory; any event from the chooser hides it.
         if (e.getActionCommand().equals(decodeString(""))){
            addChosenFiles();
            uploadUI.setDirectory(fileChooser.getDirectory());
            fileChooser.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         }
         fileChooser.setVisible(false);
      }
      else if (e.getSource() == transferButton) {
         onTransferAction();
      }
   }
   
   private void onAddAction() {
      showFileChooser();
   }
   
   /**
    * Returns false for a null, duplicate or nonexistent path, and in those cases leaves the table
    * unchanged and skips the summary update. Sorting is optional, so a caller adding many paths
    * can sort only on the last one.
    */
   public boolean addPath(String path, boolean sortRequest) {
      if (!forwardSlashPaths) {
         path = path.replace('\\', File.separatorChar);
      }
      else {
         path = path.replace('/', File.separatorChar);
      }
      
      boolean fileAdded = addFileOrDirectory(path);
      if (fileAdded) {
         if (sortRequest){
            fileTable.sortByColumn(0);
         }
         updateSummary();
      }
      return fileAdded;
   }
   
   /**
    * Walks the tree depth-first, adding plain files and recursing into subdirectories; list()
    * gives null for a non-directory or on an I/O error, and the method then adds nothing.
    */
   private void addDirectory(File directory) {
      String fileList[] = directory.list();
      if (fileList == null) {
         return;
      }
      for (int i=0; i<fileList.length; i++) {
         File childFile = new File(new StringBuffer().append(directory).append(File.separator).append(fileList[i]).toString());
         if (childFile.exists() && childFile.isFile()) {
            addSingleFile(childFile);
         }
         if (childFile.exists() && childFile.isDirectory()) {
            addDirectory(childFile);
         }
      }
   }
   
   /**
    * Compares against every current row key ignoring case, so adding n files costs on the order of
    * n squared comparisons.
    */
   private void addSingleFile(File file) {
      String fileList[] = getFilePaths();
      for (int i=0; i<fileList.length; i++) {
         if (fileList[i].equalsIgnoreCase(file.getPath())) {
            return;
         }
      }
      // The icon comes from uploadUI's icon map keyed by lower-cased extension, falling back to
      // defaultFileIcon when no entry exists.
      String fileDetails[] = describeFile(file);
      Image smallIcon;
      if (file.getPath().lastIndexOf("") == -1){
         smallIcon = this.defaultFileIcon;
      }
      else {
         String extension = file.getPath().substring(file.getPath().lastIndexOf("") + 1).trim().toLowerCase();
         smallIcon = (Image) uploadUI.getFileIcons().get(extension);
         if (smallIcon == null){
            smallIcon = this.defaultFileIcon;
         }
      }
      FileRow fileRow = new FileRow(fileDetails, smallIcon);
      fileTable.addRow(fileRow);
   }
   
   /**
    * Neither sorts nor updates the summary; callers do that once after a batch. A directory
    * returns true even when nothing inside it is added.
    */
   private boolean addFileOrDirectory(String path) {
      if (path != null) {
         if (!restricted) {
            PrivilegeManager.enablePrivilege(decodeString(""));
         }
         // A path already in the table, compared ignoring case, is rejected before any file system
         // check.
         String fileList[] = getFilePaths();
         for (int i=0; i<fileList.length; i++) {
            if (fileList[i].equalsIgnoreCase(path)) {
               return false;
            }
         }
         File file = new File(path);
         if (file.exists() && file.isFile()) {
            addSingleFile(file);
            return true;
         }
         if (file.exists() && file.isDirectory()) {
            addDirectory(file);
            return true;
         }
         return false;
      }
      return false;
   }
   
   /**
    * Each selected path is added first, then the table is sorted and the summary refreshed once
    * for the whole batch.
    */
   private void addChosenFiles() {
      String chosenFiles[] = fileChooser.getSelectedFilePaths();
      for (int i=0; i<chosenFiles.length; i++) {
         addFileOrDirectory(chosenFiles[i]);
      }
      uploadUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      fileTable.sortByColumn(0);
      updateSummary();
      uploadUI.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
   }
   
   /**
    * Undoes the listener registrations made in buildLayout; after it runs, uploadUI and
    * fileChooser are null, so any method that uses them will fail.
    */
   public void release() {
      removeFileDrop();
      fileChooser.removeActionListener(this);
      addButton.removeActionListener(this);
      removeButton.removeActionListener(this);
      fileTable.removeListener(this);
      fileTable.release();
      if (transferButton != null) {
         transferButton.removeActionListener(this);
      }
      // The frame is disposed only in separate-window mode; in embedded mode uploadUI owns the
      // container.
      if (container != uploadUI) {
         ((Frame)container).dispose();
         container = null;
      }
      uploadUI = null;
      fileChooser = null;
   }
   
   /**
    * Builds the three cells of a row: the path (which becomes the row key), the size text in
    * kilobytes and the formatted modification date.
    */
   protected String[] describeFile(File file) {
      String result[] = new String[3];
      result[0] = file.toString();
      // Converts bytes to kilobytes as a double; for example 2048 bytes gives 2.0 and 1536 bytes
      // gives 1.5.
      String sizeText = String.valueOf(file.length()/1024.0);
      int insertPosition = sizeText.lastIndexOf("") + 2 < sizeText.length() ? sizeText.lastIndexOf("") + 2 : sizeText.lastIndexOf("") + 1;
      // getFileSizeKb and updateSummary drop the last three characters of this text before parsing
      // it, so the appended suffix must be exactly three characters long for them to read the
      // number.
      result[1] = new StringBuffer().append(sizeText.substring(0, insertPosition + 1)).append(decodeString("")).toString();
      result[2] = dateFormat.format(new Date(file.lastModified()));
      return result;
   }
   
   public int getFileCount() {
      return fileTable.getRowCount();
   }
   
   /**
    * Indexes are 1-based: index 1 maps to row 0, and 0 or anything above the count returns null.
    */
   public String getFileDate(int index) {
      if (index>0 && index<=getFileCount()) {
         return fileTable.getRow(index-1).getText(2);
      }
      return null;
   }
   
   public String getFileName(int index) {
      if (index>0 && index<=getFileCount()) {
         return fileTable.getRow(index-1).getKey();
      }
      return null;
   }
   
   /**
    * Same 1-based range; out of range returns -1.0 instead of null.
    */
   public double getFileSizeKb(int index) {
      if (index>0 && index<=getFileCount()) {
         String string = fileTable.getRow(index-1).getText(1);
         return Double.valueOf(string.substring(0, string.length()-3)).doubleValue();
      }
      return -1.0;
   }
   
   /**
    * Returns a snapshot of the row keys in current table order; later table changes do not affect
    * the returned array.
    */
   public synchronized String[] getFilePaths() {
      String paths[] = new String[fileTable.getRowCount()];
      for (int i=0;i<paths.length; i++) {
         paths[i] = fileTable.getRow(i).getKey();
      }
      return paths;
   }
   
   public int[] getSelectedRows() {
      return fileTable.getSelectedIndexes();
   }
   
   /**
    * Each image comes from the ResourceLoader instance for uploadUI's key; buildLayout calls this
    * before creating the buttons and table that use these icons.
    */
   protected void loadImages() {
      tableIcon = ResourceLoader.getInstance(uploadUI.getInstanceKey()).getImage(decodeString(""), this);
      defaultFileIcon = ResourceLoader.getInstance(uploadUI.getInstanceKey()).getImage(decodeString(""), this);
      removeIcon = ResourceLoader.getInstance(uploadUI.getInstanceKey()).getImage(decodeString(""), this);
      addIcon = ResourceLoader.getInstance(uploadUI.getInstanceKey()).getImage(decodeString(""), this);
      transferIcon = ResourceLoader.getInstance(uploadUI.getInstanceKey()).getImage(decodeString(""), this);
      extraIcon = ResourceLoader.getInstance(uploadUI.getInstanceKey()).getImage(decodeString(""), this);
   }
   
   /**
    * Loads button texts and the three column labels; buildLayout needs them before it builds the
    * buttons and the table header.
    */
   protected void loadLabels() {
      uploadText = ResourceLoader.getInstance(uploadUI.getInstanceKey()).getString(decodeString(""));
      transferText = ResourceLoader.getInstance(uploadUI.getInstanceKey()).getString(decodeString(""));
      addText = ResourceLoader.getInstance(uploadUI.getInstanceKey()).getString(decodeString(""));
      removeText = ResourceLoader.getInstance(uploadUI.getInstanceKey()).getString(decodeString(""));
      countPrefix = ResourceLoader.getInstance(uploadUI.getInstanceKey()).getString(decodeString(""));
      sizePrefix = ResourceLoader.getInstance(uploadUI.getInstanceKey()).getString(decodeString(""));
      timePrefix = ResourceLoader.getInstance(uploadUI.getInstanceKey()).getString(decodeString(""));
   }
   
   /**
    * If the chooser is already open it is only brought to front; during a transfer nothing
    * happens. Otherwise the chooser is set up again on every call, so changes in uploadUI's
    * filters, icons or directory take effect.
    */
   public void showFileChooser() {
      if (fileChooser.isShowing()) {
         fileChooser.toFront();
         return;
      }
      if (uploadUI.isTransferring()){
         return;
      }
      uploadUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      fileChooser.setFileFilters(uploadUI.getFilters());
      fileChooser.setFileIcons(uploadUI.getFileIcons());
      fileChooser.setMultiSelectionEnabled(true);
      fileChooser.setCurrentDirectory(uploadUI.getDirectory());
      fileChooser.setDirectoriesSelectable(uploadUI.getIsAllowedToSelectDirectories());
      // Clears any previous selection so a reopened chooser starts empty.
      fileChooser.setSelectedFilePath("");
      fileChooser.setFilterDescription(uploadUI.getFileMask());
      fileChooser.setParent(this);
      fileChooser.setVisible(true);
      uploadUI.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
   }
   
   /**
    * The summary is refreshed even when the table was already empty, so the title and counts
    * always show the current state.
    */
   public void removeAll() {
      if (getFileCount()>0) {
         fileTable.removeAll();
      }
      updateSummary();
   }
   
   public void removeSelected() {
      if (getFileCount()>0) {
         fileTable.removeRows(fileTable.getSelectedIndexes());
      }
      updateSummary();
   }
   
   /**
    * The button path refuses to remove rows during a transfer, unlike the public removeSelected
    * and removeAll, which do not check.
    */
   private void onRemoveAction() {
      if (uploadUI.isTransferring()) {
         return;
      }
      int selectedRows[] = fileTable.getSelectedIndexes();
      if (selectedRows.length > 0){
         fileTable.removeRows(selectedRows);
         updateSummary();
      }
   }
   
   /**
    * Uses the same 1-based index as the getters; out-of-range indexes are ignored without a
    * summary update.
    */
   public void removeFileAt(int index) {
      if (index>0 && index<=getFileCount()) {
         fileTable.remove(index-1);
         updateSummary();
      }
   }
   
   /**
    * Rewrites separators the same way addPath does, so a path given in either style can match a
    * stored key; returns true only when a row was found and removed.
    */
   public boolean removeFile(String path) {
      if (path != null) {
         if (!forwardSlashPaths){
            path = path.replace('\\', File.separatorChar);
         }
         else{
            path = path.replace('/', File.separatorChar);
         }
         int fileIndex = fileTable.indexOf(path);
         if (fileIndex != -1) {
            fileTable.remove(fileIndex);
            updateSummary();
            return true;
         }
      }
      return false;
   }
   
   /**
    * Applies the cursor to the panel, the table and, in separate-window mode, the frame.
    */
   public void setCursor(Cursor cursor) {
      super.setCursor(cursor);
      this.fileTable.setCursor(cursor);
      if (this.container != this.uploadUI) {
         this.container.setCursor(cursor);
      }
   }
   
   public void setFrameIcon(Image icon) {
      if (this.container != this.uploadUI) {
         ((Frame)this.container).setIconImage(icon);
      }
   }
   
   /**
    * Has effect only in separate-window mode; trial instances get a decoded prefix before the
    * title.
    */
   public void setFrameTitle(String title) {
      if (this.container != this.uploadUI) {
         if (ResourceLoader.getInstance(uploadUI.getInstanceKey()).isTrial()) {
            ((Frame)this.container).setTitle(new StringBuffer(decodeString("")).append(title).toString());
         }
         else{
            ((Frame)this.container).setTitle(title);
         }
      }
   }
   
   /**
    * Loads images and labels first, because the buttons and the table are built from them.
    */
   private void buildLayout(String[] args) {
      // When retry is set, the button sizing and the final placement of gridPanel into the
      // container at the end are skipped.
      boolean retry = FileTransferApplet.retryAfterFailure;
      loadImages();
      loadLabels();     
      // Only the separate frame gets a window listener; in embedded mode closing is left to the
      // host.
      if (container != uploadUI) {
         ((Frame)container).addWindowListener(new WindowCloser(this));
      }
      fileChooser.addActionListener(this);
      GridBagLayout layout = new GridBagLayout();

      GridBagConstraints constraints = new GridBagConstraints();
      container.setLayout(layout);
      gridPanel = new GridPanel();
   
      
      addButton = new ImageButton(addIcon, addText);
      addButton.addActionListener(this);
      removeButton = new ImageButton(removeIcon, removeText);
      removeButton.addActionListener(this);
      
      // A separate frame starts at 400 by 200 pixels on a light gray background.
      if (container != uploadUI) {
         container.setSize(400, 200);
         container.setBackground(Color.lightGray);
         if(retry)
            setFont(container.getFont());
      } else {
         setFont(container.getFont());
      }
      
      // The same array serves as the table header and as summaryLabels, so both show the same
      // three labels.
      String[] headerLabels = new String[3];      
      headerLabels[0] = this.countPrefix;
      headerLabels[1] = this.sizePrefix;
      headerLabels[2] = this.timePrefix;
      this.summaryLabels = headerLabels;
   
      int[] alignments = new int[3];
      alignments[0] = 0;
      alignments[1] = 2;
      alignments[2] = 0;      
      
      Object[] types = new Object[3];
      types[0] = decodeString("");
      types[1] = Double.valueOf("");
      types[2] = new Date();
      
      // The fractions add up to 1.0: the path column takes 60 percent and size and date 20 percent
      // each.
      float[] columnWidths = new float[3];      
      columnWidths[0] = 0.6f;
      columnWidths[1] = 0.2f;
      columnWidths[2] = 0.2f;

      fileTable = new FileTable(headerLabels, alignments, columnWidths, types, this.tableIcon, uploadUI.getShouldShowEstimatedTime());
      fileTable.addListener(this);
      fileTable.setMultipleSelection(true);
      
      // add table
      gridPanel.addWithConstraints(
         fileTable,
         -1, -1,
         -1, 0, 1,
         new Insets(4, 4, 4, 4),
         GridBagConstraints.NORTH,
         1, 1);
      
      // The add and remove buttons are always created, even when they are not shown, so release
      // can remove their listeners.
      if (uploadUI.getIsAllowedToAddFiles()){
         gridPanel.addWithConstraints(addButton, -1, -1, 0, 1, 0,
            new Insets(4, 4, 4, 4),
            GridBagConstraints.NORTH,
            0, 0);
      }
    
      if (uploadUI.getIsAllowedToRemoveFiles()){
         gridPanel.addWithConstraints(removeButton, -1, -1, 0, 1, 0,
            new Insets(4, 4, 4, 4),
            GridBagConstraints.NORTH,
            0, 0);
      }      
      if (uploadUI.shouldShowTransferButton()) {
         transferButton = new ImageButton(transferIcon, transferText);
         transferButton.addActionListener(this);
         gridPanel.addWithConstraints(transferButton, -1, -1, 0, 1, 0,
            new Insets(4, 4, 4, 4),
            GridBagConstraints.NORTH,
            0, 0);
      }      
      
      // Paths given to the constructor are added without sorting or a summary update; in
      // separate-window mode the summary is first built when setVisible(true) runs.
      for(int i = 0; i < args.length; addFileOrDirectory(args[i]), i++);
      fileTable.setBackground(Color.white);
      fileTable.setForeground(Color.black);
      
      if(!retry) {
         // Both buttons get the larger width and the larger height of their minimum sizes; for
         // example add at 80x24 and remove at 70x26 both become 80x26. The Dimension from
         // removeButton is changed and then shared by all the buttons.
         Dimension minimumRemoveButtonSize = removeButton.getMinimumSize();
         Dimension minimumAddButtonSize = addButton.getMinimumSize();
         if (minimumAddButtonSize.width > minimumRemoveButtonSize.width){
            minimumRemoveButtonSize.width = minimumAddButtonSize.width;
         }
         if (minimumAddButtonSize.height > minimumRemoveButtonSize.height){
            minimumRemoveButtonSize.height = minimumAddButtonSize.height;
         }
         removeButton.setSize(minimumRemoveButtonSize);
         addButton.setSize(minimumRemoveButtonSize);
         if (uploadUI.shouldShowTransferButton()) {
            transferButton.getMinimumSize();
            transferButton.setSize(minimumRemoveButtonSize);
         }     
         // add main panel
         ResourceLoader.addToGrid(container, gridPanel,
                                  0, 0,
                                  1, 1, 1,
                                  new Insets(0, 0, 0, 0),
                                  GridBagConstraints.CENTER,
                                  1, 1,
                                  layout, constraints);      
      }
   }
   
   /** Shows the separate frame centered on the screen, or hides it. */
   public void setVisible(boolean beVisible) {
      // Only a separate frame is shown or hidden; in embedded mode the call does nothing.
      if (beVisible){
         if (container != uploadUI) {
            updateSummary();
            Dimension size = container.getSize();
            // Centers the frame on the screen; for example a 1024-pixel-wide screen and a
            // 400-pixel frame give x = 312.
            container.setLocation((getToolkit().getScreenSize().width-size.width)/2, (getToolkit().getScreenSize().height-size.height)/2);
            container.setVisible(beVisible);
            // Sets the size captured before showing the frame again after it appears.
            container.setSize(size);
         }
      }
      else if (container != uploadUI) {
         // Resets the host cursor so a wait cursor does not remain after the frame closes.
         uploadUI.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         container.setVisible(beVisible);
      }
   }
   
   /** Updates the frame title, the summary row and the estimated time text. */
   private void updateSummary() {
      int nRows = fileTable.getRowCount();
      setFrameTitle(new StringBuffer().append(title).append(decodeString("")).append(nRows).append(nRows == 1 ? decodeString("") : decodeString("")).toString());
      String tableTitle[] = new String[3];
      // The first summary cell combines the count label with the row count.
      tableTitle[0] = new StringBuffer().append(summaryLabels[0]).append("").append(nRows).append("").toString();
      float totalSize = 0.0f;
      for (int i = 0; i < nRows; i++) {
         String sizeText = fileTable.getRow(i).getText(1);
         // Adds up the kilobytes parsed from each row's size text, so the size column format must
         // stay as describeFile writes it.
         totalSize += Float.valueOf(sizeText.substring(0, sizeText.length() - 3)).floatValue();
      }
      tableTitle[1] = new StringBuffer().append(summaryLabels[1]).append("").append(sizeFormat.format(totalSize)).append(decodeString("")).toString();
      tableTitle[2] = summaryLabels[2];
      fileTable.setSummary(tableTitle);
      if (uploadUI.getIsUsingZip()){
         // With zip enabled the estimate assumes a quarter of the size; the summary text above
         // still shows the full total.
         totalSize *= 0.25f;
      }
      // Both figures are totalSize*8 divided by 50 and by 250, rounded; for example 1000 KB gives
      // 160 and 32, or 40 and 8 with zip.
      fileTable.setEstimateText(new StringBuffer().append(decodeString("")).append(Math.round((totalSize*8)/50)).append(decodeString("")).append(Math.round((totalSize*8)/250)).append(decodeString("")).toString());
   }
   
   private void onTransferAction() {
      uploadUI.startTransfer();
   }

   /**
    * Only in restricted mode: sets up the chooser as showFileChooser does, without showing it,
    * then builds an extension object by reflection from a constructor taking a print stream, the
    * UI component and this panel as a FileSink.
    */
   void initExtension() {
      if (restricted) {
         fileChooser.setFileFilters(uploadUI.getFilters());
         fileChooser.setFileIcons(uploadUI.getFileIcons());
         fileChooser.setMultiSelectionEnabled(true);
         fileChooser.setCurrentDirectory(uploadUI.getDirectory());
         fileChooser.setDirectoriesSelectable(uploadUI.getIsAllowedToSelectDirectories());
         fileChooser.setSelectedFilePath("");
         fileChooser.setFilterDescription(uploadUI.getFileMask());
         fileChooser.setParent(this);
         try {
            Class extensionClass = Class.forName(decodeString(""));
            Class parameterTypes[] = new Class[3];
            
            // A missing parameter class is rethrown as NoClassDefFoundError, an Error, so it
            // escapes the catch (Exception) below and reaches the caller.
            if (printStreamClass == null) {
                try {
                    printStreamClass = Class.forName(decodeString(""));
                } catch (ClassNotFoundException ex) {
                    throw new NoClassDefFoundError(ex.getMessage());
                } 
            }
            parameterTypes[0] = printStreamClass;
            
            if (componentClass == null) {
                try {
                    componentClass = Class.forName(decodeString(""));
                } catch (ClassNotFoundException ex) {
                    throw new NoClassDefFoundError(ex.getMessage());
                } 
            }
            parameterTypes[1] = componentClass;            
            
            if (fileSinkClass == null) {
                try {
                    fileSinkClass = Class.forName(decodeString(""));
                } catch (ClassNotFoundException ex) {
                    throw new NoClassDefFoundError(ex.getMessage());
                } 
            }
            parameterTypes[2] = fileSinkClass;  
         
            Constructor constructor = extensionClass.getDeclaredConstructor(parameterTypes);
            Object arguments[] = new Object[3];
            // The extension gets System.out only in debug mode and null otherwise.
            arguments[0] = ResourceLoader.getInstance(uploadUI.getInstanceKey()).isDebug() ? System.out : null;
            arguments[1] = uploadUI;
            arguments[2] = this;
            constructor.newInstance(arguments);
         } catch (Exception exception) {
            exception.printStackTrace();
         }
      }
   }

   /**
    * Hands the files to the chooser as its selection and reuses the same path as a chooser
    * confirmation, including sorting and the summary update.
    */
   public void addFiles(File[] selectedFiles) {
      fileChooser.setSelectedFiles(selectedFiles);
      addChosenFiles();
      uploadUI.setDirectory(fileChooser.getDirectory());
   }

   public boolean canAddFiles() {
      return uploadUI.getIsAllowedToAddFiles();
   }
   
   /**
    * Only in restricted mode: calls, statically, the first public three-parameter method with the
    * decoded name on the extension class, passing the debug stream or null, this panel and TRUE;
    * failures are printed and ignored.
    */
   private void removeFileDrop() {
      if (restricted) {
         try {
            Class extensionClass = Class.forName(decodeString(""));
            Method methods[] = extensionClass.getMethods();
            for (int i=0; i<methods.length; i++) {
               if (methods[i].getName().equals(decodeString("")) && methods[i].getParameterTypes().length == 3) {
                  Object arguments[] = new Object[3];
                  arguments[0] = ResourceLoader.getInstance(uploadUI.getInstanceKey()).isDebug() ? System.out : null;
                  arguments[1] = this;
                  arguments[2] = Boolean.TRUE;
                  methods[i].invoke(null, arguments);
                  break;
               }
            }
         } catch (Exception exception) {
            exception.printStackTrace();
         }
      }
   }
   
   /** XORs each character with a repeating five-value key. */
    private static String decodeString(String original) {
        // XOR is its own inverse, so applying the method twice gives back the input; the key
        // repeats every five characters and the length does not change.
        char[] ch = original.toCharArray();
        for (int i = 0, len = ch.length; i < len; ++i) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 79;
                    break;
                }
                case 1: {
                    key = 127;
                    break;
                }
                case 2: {
                    key = 59;
                    break;
                }
                case 3: {
                    key = 47;
                    break;
                }
                default: {
                    key = 44;
                    break;
                }
            }
            ch[i] = (char) (ch[i] ^ key);
        }
        return String.valueOf(ch);
    }
}
