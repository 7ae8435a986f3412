/*
 * Checks FileListPanel's list of source and destination pairs: lookups, edits, the Vector it hands
 * to the model, and what its save dialog and the older helper answer once their dialogs are
 * closed.
 */
package quadazo.transfer.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quadazo.transfer.TestPage;
import quadazo.transfer.resources.SelectableTable;

class FileListPanelTest {
	@Test
	void editedListIsHandedToTheModel() {
		Vector entries = new Vector();
		entries.addElement(new String[] {"http://h/a", "/tmp/a"});
		entries.addElement(new String[] {"http://h/b", "/tmp/b"});
		FileListPanel list = new FileListPanel(entries, new DownloadUI(), null);
		// Lookups here are 1-based: index 2 gives the second entry's source, index 1 the first
		// entry's destination.
		assertEquals("http://h/b", list.getSourceName(2));
		assertEquals("/tmp/a", list.getDestinationName(1));

		assertTrue(list.addFile("http://h/c", "/tmp/c", false));
		// Adding a source that is already listed is refused, even with a different destination.
		assertFalse(list.addFile("http://h/a", "/tmp/other", false));
		assertTrue(list.renameFile("http://h/b", "/tmp/renamed"));
		assertTrue(list.removeFile("http://h/a"));
		assertFalse(list.removeFile("http://h/a"));

		// The result follows the edits in order: a removed, b renamed in place, c appended at the
		// end.
		Vector files = list.getFiles();
		assertEquals(2, files.size());
		assertArrayEquals(new String[] {"http://h/b", "/tmp/renamed"}, (String[]) files.elementAt(0));
		assertArrayEquals(new String[] {"http://h/c", "/tmp/c"}, (String[]) files.elementAt(1));

		// the model keeps its copy when the list changes afterwards
		list.renameFile("http://h/c", "/tmp/later");
		list.removeAll();
		assertEquals("/tmp/c", ((String[]) files.elementAt(1))[1]);
		assertTrue(list.getFiles().isEmpty());
	}

	@Test
	void saveDialogsAnswerWhatTheyDidOnceClosed(@TempDir Path dir) throws Exception {
		Vector entries = new Vector();
		entries.addElement(new String[] {"http://h/a", dir.resolve("a").toString()});
		entries.addElement(new String[] {"http://h/b", ""});
		FileListPanel list = new FileListPanel(entries, new DownloadUI(),
				new GisFileDialogFrameSwing("Save", true, false, TestPage.resources(47), "en"));
		// The table's second child is taken as the row table; its selection decides which entry
		// the save dialogs act on.
		SelectableTable rows = (SelectableTable) list.fileTable.getComponent(1);
		TestPage.DialogCloser closer = new TestPage.DialogCloser();

		// closed with no file chosen: the destination stays
		rows.selectRow(1);
		assertFalse(list.openSaveAsDialog());
		assertEquals("", list.getDestinationName(2));

		// the legacy helper answers what the list's dialog did
		rows.clearSelection();
		// Row 0 is the entry whose destination is a path inside the temporary folder.
		rows.selectRow(0);
		FileDownloadHelper legacy = new FileDownloadHelper();
		assertTrue(legacy.saveAs(list));
		assertTrue(legacy.saveAll(list));
		closer.close();
	}
}
