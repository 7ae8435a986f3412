/*
 * Sends a fake file-list drop to a component inside a panel registered with FileDrop, and checks
 * that the files reach the sink only when its canAddFiles() answers true.
 */
package quadazo.transfer.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class FileDropTest {
	private static File[] drop(File[] files, boolean accepting) {
		// A one-element array lets the anonymous sink store what it is handed; it stays null when
		// addFiles is never called.
		File[][] received = new File[1][];
		JPanel panel = new JPanel();
		JLabel child = new JLabel("drop here");
		panel.add(child);
		// FileDrop is given the panel, yet the drop below goes to the child label's drop target,
		// so the registration has to reach the panel's children.
		new FileDrop(null, panel, new FileSink() {
			public void addFiles(File[] f) {
				received[0] = f;
			}

			public boolean canAddFiles() {
				return accepting;
			}
		});
		Transferable fileList = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return Arrays.asList(files);
			}
		};
		DropTarget target = child.getDropTarget();
		// The event goes straight to the DropTarget with no real drag session; getTransferable is
		// overridden so the listener reads the fake file list from it.
		target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(2, 2),
				DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY_OR_MOVE) {
			public Transferable getTransferable() {
				return fileList;
			}
		});
		return received[0];
	}

	@Test
	void droppedFilesReachOnlyASinkThatCanAddThem() {
		File[] files = { new File("one.txt"), new File("dir/two.pdf") };
		assertArrayEquals(files, drop(files, true));
		assertNull(drop(files, false));
	}
}
