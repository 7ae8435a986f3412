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
    void setTitle( String param );
    void setVisible( boolean flag );
    void setCursor( Cursor param );
    boolean isShowing();
    void toFront();
    void dispose();
    void setIconImage( Image param );
    void setFileFilters( Vector param );
    void setMultiSelectionEnabled2( boolean flag );
    void setCurrentDirectory2( String param );
    void setDirectoriesSelectable( boolean flag );
    void setSelectedFilePath( String param );
    void setFilterDescription( String param );
    void setOptions( Hashtable param );
    void setParent( Component param );
    void setSelectedFiles2( File[] param );
    String[] getSelectedFilePaths();
    String getSelectedFilePath();
    String getDirectory();
    void addActionListener( ActionListener param );
    void removeActionListener( ActionListener param );
    void setResizable( boolean flag );
    void setModal( boolean flag );
    void setFilesOnly( boolean flag );
}
