/*
 * Keeps a component's AWT drop target in step with its place in the window hierarchy, and logs
 * each step to the given stream through FileDrop.log. On each hierarchy change it clears the drop
 * target when the component has no parent. It then builds a new DropTarget wired to the listener
 * that FileDrop supplies for the shared FileDrop instance.
 */
package quadazo.transfer.gui;

import java.awt.Component;
import java.awt.dnd.DropTarget;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.PrintStream;

final class DropTargetReattacher implements HierarchyListener
{
    final FileDrop fileDrop;
    private final PrintStream log;
    private final Component component;

    DropTargetReattacher( FileDrop fileDrop, PrintStream log, Component component )
    {
        this.fileDrop = fileDrop;
        this.log = log;
        this.component = component;
    }

    public void hierarchyChanged(HierarchyEvent e)
    {
        FileDrop.log( log, decodeString( "" ) );
        if (component.getParent() == null)
        {
            component.setDropTarget(null);
            FileDrop.log( log, decodeString( "" ) );
            // With FileTransferApplet.retryAfterFailure set, a parentless component still gets a
            // new drop target below.
            if( !FileTransferApplet.retryAfterFailure ) return;
        }   // end if: null parent
        // The AWT DropTarget constructor attaches itself to the component, so the new object needs
        // no variable.
        new DropTarget(component, FileDrop.getDropListener( fileDrop ));
        FileDrop.log( log, decodeString( "" ) );
    }

    /**
     * XORs each character with a key picked by its position mod 5, so position 7 uses key 89;
     * position 4 keeps the default.
     */
    private static String decodeString(String obfuscated) {
      char[] oChars = obfuscated.toCharArray();
      int kl = 5;
      for (int pos = 0; pos < oChars.length; pos++) {
        char keyChar = 62;
        switch(pos%kl) {
          case 0: keyChar = 78; break;
          case 1: keyChar = 74; break;
          case 2: keyChar = 89; break;
          case 3: keyChar = 29; break;
        }
        oChars[pos] ^= keyChar;
      }
      return new String(oChars);
    }
}
