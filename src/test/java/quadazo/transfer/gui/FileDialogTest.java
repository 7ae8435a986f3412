/*
 * Builds a folder tree of matching and non-matching files and checks that the Swing file dialog,
 * given the single filter "*.txt", collects exactly the matching file paths from every level of
 * the tree.
 */
package quadazo.transfer.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quadazo.transfer.TestPage;

class FileDialogTest {
	@Test
	void folderYieldsTheFilesItsFilterAcceptsAtEveryDepth(@TempDir Path root) throws Exception {
		Path deep = Files.createDirectories(root.resolve("sub/deeper"));
		Path named = Files.createDirectories(root.resolve("folder.txt"));
		Files.createDirectories(root.resolve("empty"));
		// B.TXT shows the match ignores case, and d.txt sits inside a directory named folder.txt,
		// which is searched while its own path is left out of the result.
		String[] expected = {
				Files.createFile(root.resolve("a.txt")).toString(),
				Files.createFile(root.resolve("sub/B.TXT")).toString(),
				Files.createFile(deep.resolve("c.txt")).toString(),
				Files.createFile(named.resolve("d.txt")).toString() };
		// These three must be left out: a .pdf file, a name where .txt is not at the end, and a
		// file named just txt.
		Files.createFile(root.resolve("a.pdf"));
		Files.createFile(root.resolve("sub/notes.txt.bak"));
		Files.createFile(deep.resolve("txt"));

		GisFileDialogFrameSwing dialog = new GisFileDialogFrameSwing("Open", true, true, TestPage.resources(41), "en");
		Vector filters = new Vector();
		filters.add("*.txt");
		dialog.setFileFilters(filters);

		String[] found = dialog.collectFilePaths(root.toFile());
		Arrays.sort(expected);
		Arrays.sort(found);
		assertArrayEquals(expected, found);
	}
}
