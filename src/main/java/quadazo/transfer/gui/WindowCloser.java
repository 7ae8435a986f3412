/*
 * Hides the owning TransferPanel when the window it listens to receives a close request.
 */
package quadazo.transfer.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloser extends WindowAdapter {
    final TransferPanel owner;
    
    WindowCloser(TransferPanel owner) {
        this.owner = owner;
    }
    
    public void windowClosing(WindowEvent e) {
        owner.setVisible(false);
    }
}
