/*
 * Keeps the download list as a two-column table keyed by source address, either inside the
 * DownloadUI itself or in a frame of its own, and turns it into the vector of pairs a
 * DownloadModel takes. Whether container is the DownloadUI decides the mode: frame-only calls such
 * as setIcon, setVisible and dispose do nothing when the list is embedded. Rows are added without
 * duplicates, destinations change in place through renameFile or the two save dialogs, and
 * getFiles copies each row out. release must be the last call, since it clears the references the
 * other methods use.
 */
package quadazo.transfer.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import quadazo.transfer.resources.FileRow;
import quadazo.transfer.resources.FileTable;

/**
 * The download file list, twin of TransferPanel: each row holds a source
 * address and the destination file it is saved to.
 */
public class FileListPanel extends Panel {
   public Container container;
   public DownloadUI downloadUI;
   public FileChooserDialog fileChooser;
   public FileTable fileTable;

   public FileListPanel(Vector entries, DownloadUI downloadUI, FileChooserDialog fileChooserDialog) {
      this.downloadUI = downloadUI;
      this.container = downloadUI;
      this.fileChooser = fileChooserDialog;
      buildLayout(entries);
   }

   public FileListPanel(String title, Vector entries, DownloadUI downloadUI, FileChooserDialog fileChooserDialog) {
      this.downloadUI = downloadUI;
      this.container = new Frame(title);
      this.fileChooser = fileChooserDialog;
      container.setSize(400, 200);
      container.setBackground(Color.lightGray);
      ((Frame)container).addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            // Closing the frame only hides it through this panel's own setVisible; the frame stays
            // until release disposes it.
            setVisible(false);
         }
      });
      buildLayout(entries);
   }

   private void buildLayout(Vector entries) {
      // Two equal-width columns with no sort icon and no estimate line; the source column is the
      // row key that indexOf looks up.
      fileTable = new FileTable(new String[] {"Source", "Destination"}, new int[] {0, 0},
         new float[] {0.5f, 0.5f}, new Object[] {"", ""}, null, false);
      fileTable.setMultipleSelection(true);
      fileTable.setBackground(Color.white);
      fileTable.setForeground(Color.black);
      container.setLayout(new BorderLayout());
      container.add(fileTable, BorderLayout.CENTER);
      // Entries are String pairs; one whose source is already listed is dropped by addFile.
      for (int i = 0; i < entries.size(); i++) {
         String entry[] = (String[]) entries.elementAt(i);
         addFile(entry[0], entry[1], false);
      }
   }

   public boolean addFile(String source, String destination, boolean sortRequest) {
      // A source already in the list is refused, so each address appears once; with sortRequest
      // false the new row stays at the end.
      if (fileTable.indexOf(source) != -1) {
         return false;
      }
      fileTable.addRow(new FileRow(new String[] {source, destination}, null));
      if (sortRequest) {
         fileTable.sortByColumn(0);
      }
      return true;
   }

   public int getFileCount() {
      return fileTable.getRowCount();
   }

   public String getSourceName(int index) {
      // Indexes here are 1-based: index 1 reads row 0, and 0 or anything above the count gives
      // null.
      if (index>0 && index<=getFileCount()) {
         return fileTable.getRow(index-1).getKey();
      }
      return null;
   }

   public String getDestinationName(int index) {
      if (index>0 && index<=getFileCount()) {
         return fileTable.getRow(index-1).getText(1);
      }
      return null;
   }

   public int[] getSelectedIndices() {
      return fileTable.getSelectedIndexes();
   }

   /** The entries to download, each a source address and a destination path. */
   public Vector getFiles() {
      Vector files = new Vector();
      for (int i = 0; i < getFileCount(); i++) {
         // Each pair is a copy of the row's array, so a later renameFile, which writes into the
         // row's own array, leaves a vector already handed out unchanged.
         files.addElement(fileTable.getRow(i).getTexts().clone());
      }
      return files;
   }

   public void removeAll() {
      // Only clears the table's rows; unlike Panel.removeAll it leaves the components in place.
      fileTable.removeAll();
   }

   public void removeSelected() {
      fileTable.removeRows(fileTable.getSelectedIndexes());
   }

   public boolean removeFile(String source) {
      int fileIndex = fileTable.indexOf(source);
      if (fileIndex != -1) {
         fileTable.remove(fileIndex);
         return true;
      }
      return false;
   }

   public boolean renameFile(String source, String destination) {
      int fileIndex = fileTable.indexOf(source);
      // A null destination returns false with the row untouched.
      if (fileIndex == -1 || destination == null) {
         return false;
      }
      fileTable.getRow(fileIndex).getTexts()[1] = destination;
      fileTable.repaint();
      return true;
   }

   /** Chooses the destination file of the first selected entry; a cancelled dialog leaves it. */
   public boolean openSaveAsDialog() {
      int selected[] = getSelectedIndices();
      if (selected.length == 0) {
         return false;
      }
      // The selected indexes are 0-based row positions, unlike the indexes getSourceName takes.
      FileRow row = fileTable.getRow(selected[0]);
      fileChooser.setFilesOnly(false);
      fileChooser.setDirectoriesSelectable(false);
      fileChooser.setMultiSelectionEnabled(false);
      fileChooser.setSelectedFilePath(row.getText(1));
      fileChooser.setParent(this);
      fileChooser.setVisible(true);
      // The chosen path is read as soon as setVisible returns, then written into the row found by
      // its source.
      return renameFile(row.getKey(), fileChooser.getSelectedFilePath());
   }

   /** Chooses one folder for every entry; a cancelled dialog leaves them. */
   public boolean openSaveAllDialog() {
      if (getFileCount() == 0) {
         return false;
      }
      fileChooser.setMultiSelectionEnabled(false);
      fileChooser.setDirectoriesSelectable(true);
      fileChooser.setFilesOnly(true);
      // The dialog opens on the folder of the first row's destination, taken as an absolute path.
      fileChooser.setSelectedFilePath(new File(fileTable.getRow(0).getText(1)).getAbsoluteFile().getParent());
      fileChooser.setParent(this);
      fileChooser.setVisible(true);
      String folder = fileChooser.getSelectedFilePath();
      // Files-only mode is switched back off so the next dialog does not inherit it.
      fileChooser.setFilesOnly(false);
      for (int i = 0; i < getFileCount(); i++) {
         FileRow row = fileTable.getRow(i);
         // Each destination keeps its file name and takes the chosen folder: with folder /tmp/out,
         // docs/a.txt becomes /tmp/out/a.txt.
         renameFile(row.getKey(), new File(folder, new File(row.getText(1)).getName()).getPath());
      }
      return true;
   }

   public void setIcon(Image icon) {
      if (container != downloadUI) {
         ((Frame)container).setIconImage(icon);
      }
   }

   public void setCursor(Cursor cursor) {
      super.setCursor(cursor);
      fileTable.setCursor(cursor);
      if (container != downloadUI) {
         container.setCursor(cursor);
      }
   }

   public boolean isShowing() {
      return container.isShowing();
   }

   /** Shows the separate frame centered on the screen, or hides it. */
   public void setVisible(boolean beVisible) {
      if (container != downloadUI) {
         if (beVisible) {
            Dimension size = container.getSize();
            // Centres the frame: a 400 by 200 frame on a 1920 by 1080 screen goes to 760, 440.
            container.setLocation((getToolkit().getScreenSize().width-size.width)/2, (getToolkit().getScreenSize().height-size.height)/2);
         }
         container.setVisible(beVisible);
      }
   }

   public void release() {
      fileTable.release();
      if (container != downloadUI) {
         ((Frame)container).dispose();
      }
      // With these cleared, later calls on the panel cannot work, so nothing may use it after
      // release.
      container = null;
      downloadUI = null;
      fileChooser = null;
   }
}
