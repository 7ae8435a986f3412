package quadazo.transfer.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quadazo.transfer.TestPage;

/**
 * FileArchiver.execute() checks the files against the page's limits before it
 * sends anything: a refused transfer shows one message, fails and is reset.
 */
class TransferRefusalTest {
	@TempDir
	File folder;

	// two files of 18 bytes each
	private FileArchiver archiver(Consumer<FileArchiver> limits) throws Exception {
		FileArchiver archiver = new FileArchiver();
		archiver.setLogId(TestPage.resources(51));
		archiver.setUploadUrl(new URL("http://localhost/upload"));
		String[] paths = new String[2];
		for (int i = 0; i < paths.length; i++) {
			File f = new File(folder, "file" + i + ".txt");
			Files.write(f.toPath(), "eighteen bytes ...".getBytes());
			paths[i] = f.getPath();
		}
		archiver.setFilePaths(paths);
		// The limits go in after the paths are set, so a reset() inside the lambda clears these
		// two files.
		limits.accept(archiver);
		// Started here, so isIdle() afterwards shows whether execute() reset the transfer.
		archiver.startOrResume();
		return archiver;
	}

	private void assertRefused(Consumer<FileArchiver> limits) throws Exception {
		FileArchiver archiver = archiver(limits);
		TestPage.DialogCloser closer = new TestPage.DialogCloser();

		archiver.execute();

		// Exactly one dialog: the refusal message.
		assertEquals(1, closer.close());
		assertTrue(archiver.isIdle());
		// A refused transfer also empties its file list.
		assertTrue(archiver.getFiles().isEmpty());
	}

	@Test
	void tooManyFilesAreRefused() throws Exception {
		assertRefused(a -> a.setMaxFiles(1));
	}

	@Test
	void tooFewFilesAreRefused() throws Exception {
		assertRefused(a -> a.setMinFiles(3));
	}

	@Test
	void aFileOverTheSizeLimitIsRefused() throws Exception {
		// 17 bytes is one byte under each 18-byte file.
		assertRefused(a -> a.setMaxFileSize(17));
	}

	@Test
	void anArchiveOverTheSizeLimitIsRefused() throws Exception {
		// 1 byte is under the archive of two 18-byte files.
		assertRefused(a -> a.setMaxArchiveSize(1));
	}

	// reset() clears the file paths: a run after it counts no files
	@Test
	void noFilePathsAfterAResetAreRefused() throws Exception {
		assertRefused(a -> {
			a.reset();
			a.setMinFiles(1);
		});
	}

	// At the limits the transfer goes on: the trial notice shows, then the
	// upload stops at the hidden property name that picks its transport (README).
	@Test
	void filesAtTheLimitsGoOnToTheTransport() throws Exception {
		FileArchiver archiver = archiver(a -> {
			a.setMaxFiles(2);
			a.setMinFiles(2);
			// Each limit equals what the files are (2 files, 18 bytes each), and a value at the
			// limit passes.
			a.setMaxFileSize(18);
		});
		TestPage.DialogCloser closer = new TestPage.DialogCloser();

		assertThrows(IllegalArgumentException.class, archiver::execute);

		// Here the one dialog is the trial notice, not a refusal.
		assertEquals(1, closer.close());
		// Not reset, since the failure came after the checks.
		assertFalse(archiver.isIdle());
		assertEquals(2, archiver.getFiles().size());
	}
}
