/*
 * Declares a file chooser window that callers configure, show, dispose and query. They can set its
 * filters, icons, start directory, selection mode and parent, read back the selected paths or
 * directory, and register action listeners.
 */
package quadazo.transfer.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public interface FileChooserDialog
{
    void setTitle( String title );
    void setVisible( boolean visible );
    void setCursor( Cursor cursor );
    boolean isShowing();
    void toFront();
    void dispose();
    void setIconImage( Image icon );
    /**
     * The raw Vector leaves the element type of each filter to implementations.
     */
    void setFileFilters( Vector filters );
    void setMultiSelectionEnabled( boolean multiSelect );
    void setCurrentDirectory( String directory );
    void setDirectoriesSelectable( boolean directoriesSelectable );
    void setSelectedFilePath( String path );
    void setFilterDescription( String description );
    /**
     * The raw Hashtable leaves the key and value types to implementations.
     */
    void setFileIcons( Hashtable icons );
    void setParent( Component parent );
    void setSelectedFiles( File[] files );
    String[] getSelectedFilePaths();
    String getSelectedFilePath();
    String getDirectory();
    void addActionListener( ActionListener listener );
    void removeActionListener( ActionListener listener );
    void setResizable( boolean resizable );
    void setModal( boolean modal );
    void setFilesOnly( boolean filesOnly );
}
