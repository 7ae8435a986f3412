package quadazo.transfer.gui;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.JComponent;
import javax.swing.border.Border;

final class FileDropTargetListener implements DropTargetListener
{
    final FileDrop fileDrop;
    private final PrintStream log;
    private final FileSink callback;
    private final Component target;
    private final Border dragBorder;

    FileDropTargetListener( FileDrop fileDrop, PrintStream log, FileSink callback, Component target, Border dragBorder )
    {
        this.fileDrop = fileDrop;
        this.log = log;
        this.callback = callback;
        this.target = target;
        this.dragBorder = dragBorder;
    }

    /**
     * Invoked when a drag operation is going on
     **/
    public void dragEnter( DropTargetDragEvent evt )
    {
        FileDrop.log( log, decodeString( "" ) );
        if( callback != null && callback.canAddFiles() && FileDrop.isDragAcceptable( fileDrop, log, evt ) )
        {
            if( target instanceof JComponent )
            {
                JComponent pane = (JComponent)target;
                FileDrop.setNormalBorder( fileDrop, pane.getBorder() );
                FileDrop.log( log, decodeString( "" ) );
                pane.setBorder( dragBorder );
                FileDrop.log( log, decodeString( "" ) );
            }   // end if: is component

            evt.acceptDrag( DnDConstants.ACTION_COPY );
            FileDrop.log( log, decodeString( "" ) );
            // with retryAfterFailure set, this falls through to the reject below
            if( !FileTransferApplet.retryAfterFailure ) return;
        }   // end if: passes our criteria

        // Not a file drop.
        evt.rejectDrag();
        FileDrop.log( log, decodeString( "" ) );

    }   // end dragEnter

    /**
     * Invoked when the drag pointer has moved over the component wrapped in the drop target
     **/
    public void dragOver( DropTargetDragEvent evt )
    {
    }   // end dragOver

    /**
     * Invoked when the drag operation has terminated with a drop on the operable drop target
     **/
    public void drop( DropTargetDropEvent evt )
    {
        FileDrop.log( log, decodeString( "" ) );
        if( callback.canAddFiles() )
        {
          try
          {
              Transferable tr = evt.getTransferable();
              if( tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
              {
                  // Accept the drop and get the files
                  evt.acceptDrop(DnDConstants.ACTION_COPY);
                  FileDrop.log( log, decodeString( "" ) );

                  java.util.List fileList = (java.util.List)
                                            tr.getTransferData(DataFlavor.javaFileListFlavor);
                  fileList.iterator();

                  File[] files = new File[fileList.size()];
                  fileList.toArray(files);

                  // Inform the callback
                  if(callback != null) callback.addFiles(files);
                  // If we made it this far, everything worked.
                  evt.getDropTargetContext().dropComplete(true);
                  FileDrop.log( log, decodeString( "" ) );
                  if( !FileTransferApplet.retryAfterFailure ) return;

              }   // end if: file list
              FileDrop.log( log, decodeString( "" ) );
              evt.rejectDrop();
          }   // end try
          catch( IOException io )
          {
              FileDrop.log( log, decodeString( "" ) );
              io.printStackTrace(log);
              evt.rejectDrop();

          }   // end catch IOException
          catch( UnsupportedFlavorException ufe )
          {
              FileDrop.log( log, decodeString( "" ) );
              ufe.printStackTrace(log);
              evt.rejectDrop();
          }   // end catch: UnsupportedFlavorException
          finally
          {
              // If it's a Swing component, reset its border
              if( target instanceof JComponent )
              {
                  JComponent c = (JComponent)target;
                  c.setBorder( FileDrop.getNormalBorder( fileDrop) );
                  FileDrop.log( log, decodeString( "" ) );
              }   // end if: JComponent
          }   // end finally
        }   // end if: passes our criteria
        else
        {
            evt.rejectDrop();
            FileDrop.log( log, decodeString( "" ) );
        }   // end else: not accepted by the callback
    }   // end drop

    /**
     * Invoked when the drag leaves the drop target
     **/
    public void dragExit( DropTargetEvent evt )
    {
        FileDrop.log( log, decodeString( "" ) );
        if( target instanceof JComponent )
        {
            JComponent c = (JComponent)target;
            c.setBorder( FileDrop.getNormalBorder(fileDrop) );
            FileDrop.log( log, decodeString( "" ) );
        }   // end if: JComponent
    }   // end dragExit

    /**
     * Invoked when the user changes the drop action.
     **/
    public void dropActionChanged( DropTargetDragEvent evt )
    {
        FileDrop.log( log, decodeString( "" ) );

        // Is this an acceptable drag event?
        if( FileDrop.isDragAcceptable( fileDrop, log, evt ) )
        {
            evt.acceptDrag( DnDConstants.ACTION_COPY );
            FileDrop.log( log, decodeString( "" ) );
            if( !FileTransferApplet.retryAfterFailure ) return;
        }   // end if: drag ok
        // Not a file drop.
        evt.rejectDrag();
        FileDrop.log( log, decodeString( "" ) );
    }   // end dropActionChanged

    private static String decodeString(String obfuscated) {
      char[] oChars = obfuscated.toCharArray();
      int kl = 5;
      for (int pos = 0; pos < oChars.length; pos++) {
        char keyChar = 46;
        switch(pos%kl) {
          case 0: keyChar = 106; break;
          case 1: keyChar = 67; break;
          case 2: keyChar = 110; break;
          case 3: keyChar = 59; break;
        }
        oChars[pos] ^= keyChar;
      }
      return new String(oChars);
    }
}
