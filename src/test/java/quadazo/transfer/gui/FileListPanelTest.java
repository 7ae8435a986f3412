package quadazo.transfer.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class FileListPanelTest {
	@Test
	void editedListIsHandedToTheModel() {
		Vector entries = new Vector();
		entries.addElement(new String[] {"http://h/a", "/tmp/a"});
		entries.addElement(new String[] {"http://h/b", "/tmp/b"});
		FileListPanel list = new FileListPanel(entries, new DownloadUI(), null);
		assertEquals("http://h/b", list.getSourceName(2));
		assertEquals("/tmp/a", list.getDestinationName(1));

		assertTrue(list.addFile("http://h/c", "/tmp/c", false));
		assertFalse(list.addFile("http://h/a", "/tmp/other", false));
		assertTrue(list.renameFile("http://h/b", "/tmp/renamed"));
		assertTrue(list.removeFile("http://h/a"));
		assertFalse(list.removeFile("http://h/a"));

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
}
