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
    void setUploading( boolean flag );
    void setStatus( String param );
    void setMessage( String param );
    void setButtonsEnabled( boolean flag );
    void setFormValues( Hashtable param );
    void setPath( String param );
    void setFileList( Vector param );
    void setProgressVisible( boolean flag );
    void setTitle( String param );
    void setVisible( boolean flag );
    String getSelectedPath();
    void setCursor( Cursor param );
    boolean isShowing();
    void toFront();
    void addCancelListener( ActionListener param );
    String[] getFileNames();
    void setFiles( File[] param );
    String getUrl();
    void removeCancelListener( ActionListener param );
    void setOkEnabled( boolean flag );
    void setCancelEnabled( boolean flag );
    void dispose();
    void setIconImage( Image param );
    void addPanel( Component param );
}
