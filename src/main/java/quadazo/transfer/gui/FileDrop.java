package quadazo.transfer.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.HierarchyListener;
import java.io.PrintStream;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Makes a component and its children a drop target for files: a drag of
 * files is shown with a border on Swing components, and dropped files are
 * handed to the FileSink.
 */
public class FileDrop
{
    private transient Border normalBorder;
    private transient DropTargetListener dropListener;

    public FileDrop( PrintStream out, Component c, FileSink sink )
    {
        // The drag border is 2 pixels of blue at 25% opacity.
        dropListener = new FileDropTargetListener( this, out, sink, c,
            BorderFactory.createMatteBorder( 2, 2, 2, 2, new Color( 0f, 0f, 1f, 0.25f ) ) );
        makeDropTarget( out, c );
    }

    private void makeDropTarget( PrintStream out, Component c )
    {
        // One shared listener serves the component and every descendant it has now; the walk
        // covers only children present at this call.
        new DropTarget( c, dropListener );
        // the drop target is set again when the component gets a new parent
        c.addHierarchyListener( new DropTargetReattacher( this, out, c ) );
        if( c instanceof Container )
        {
            Component[] children = ( (Container)c ).getComponents();
            for( int i = 0; i < children.length; i++ )
                makeDropTarget( out, children[i] );
        }
    }

    /** Stops the component (and, when recursive, its children) taking drops. */
    public static boolean remove( PrintStream out, Component c, boolean recursive )
    {
        c.setDropTarget( null );
        HierarchyListener[] listeners = c.getHierarchyListeners();
        for( int i = 0; i < listeners.length; i++ )
            if( listeners[i] instanceof DropTargetReattacher )
                c.removeHierarchyListener( listeners[i] );
        if( recursive && c instanceof Container )
        {
            Component[] children = ( (Container)c ).getComponents();
            for( int i = 0; i < children.length; i++ )
                remove( out, children[i], recursive );
        }
        return true;
    }

    /**
     * A null stream turns logging off.
     */
    static void log( PrintStream out, String message )
    {
        if( out != null )
            out.println( message );
    }

    /**
     * Accepts only drags that offer a Java file list.
     */
    static boolean isDragAcceptable( FileDrop fileDrop, PrintStream out, DropTargetDragEvent evt )
    {
        return evt.isDataFlavorSupported( DataFlavor.javaFileListFlavor );
    }

    static void setNormalBorder( FileDrop fileDrop, Border border )
    {
        fileDrop.normalBorder = border;
    }

    static Border getNormalBorder( FileDrop fileDrop )
    {
        return fileDrop.normalBorder;
    }

    static DropTargetListener getDropListener( FileDrop fileDrop )
    {
        return fileDrop.dropListener;
    }
}
