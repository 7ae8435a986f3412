/*
 * Exercises DownloadModel against an HttpServer on a free local port: a full download of two
 * files, a missing source ending in failure, a cancel mid-transfer, and a worker stopped and
 * started again. Each test builds its list through a FileListPanel the way the applet does and
 * starts the model. It then polls model or file state with await rather than sleeping for a fixed
 * time.
 */
package quadazo.transfer.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import quadazo.transfer.gui.DownloadUI;
import quadazo.transfer.gui.FileListPanel;

class DownloadModelTest {
	@TempDir
	Path dir;
	private HttpServer server;
	private final DownloadModel model = new DownloadModel();
	private final byte[] small = "small file\r\n".getBytes();
	private final byte[] large = new byte[5000];
	/**
	 * Released by trickle when writing to the client fails, which shows the model closed the
	 * connection.
	 */
	private final CountDownLatch dropped = new CountDownLatch(1);

	@BeforeEach
	void startServer() throws IOException {
		// A fixed seed gives the same 5000 bytes on every run.
		new Random(3).nextBytes(large);
		// Port 0 lets the system pick a free port; url reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/small", e -> send(e, small));
		server.createContext("/large", e -> send(e, large));
		server.createContext("/slow", this::trickle);
		server.start();
	}

	@AfterEach
	void stop() {
		// Stops each test's worker thread before the server goes away.
		model.stopWorker();
		server.stop(0);
	}

	@Test
	void downloadsEveryFileToItsDestination() throws Exception {
		start("/small", "a.txt", "/large", "b.bin");
		await(model::isOpening);
		assertArrayEquals(small, Files.readAllBytes(dir.resolve("a.txt")));
		assertArrayEquals(large, Files.readAllBytes(dir.resolve("b.bin")));
		assertEquals(List.of(url("/small"), url("/large")), model.getDownloadedFiles());
	}

	@Test
	void missingSourceFailsTheDownload() throws Exception {
		start("/small", "a.txt", "/missing", "b.bin");
		// No context is mapped at /missing, so the server answers with an error; the first file is
		// still saved and kept.
		await(model::isFailed);
		assertTrue(model.getLastError().contains(url("/missing")), model.getLastError());
		assertEquals(List.of(url("/small")), model.getDownloadedFiles());
		// b.bin is never created because the error comes from opening the connection, before the
		// output file is opened.
		assertFalse(Files.exists(dir.resolve("b.bin")));
	}

	@Test
	void stopDuringTransferDeletesThePartialFile() throws Exception {
		Path partial = dir.resolve("slow.bin");
		start("/slow", "slow.bin");
		// Waiting for bytes on disk makes sure the cancel lands inside the read loop.
		await(() -> partial.toFile().length() > 0);
		model.cancel();
		await(() -> !Files.exists(partial));
		// The latch shows the server saw the connection closed once download returned.
		assertTrue(dropped.await(5, TimeUnit.SECONDS), "connection still open");
		assertTrue(model.isCancelled());
		assertTrue(model.getDownloadedFiles().isEmpty());
	}

	// stopWorker then startWorker while the worker waits for a transfer, held
	// together so that the old worker sees both: it ends, and the download that
	// follows is fetched once.
	@Test
	void workerStoppedAndStartedAgainDownloadsOnce() throws Exception {
		model.setLogId(Integer.valueOf(41));
		model.startWorker();
		Thread old = model.worker;
		await(() -> old.getState() == Thread.State.WAITING);
		synchronized (model) {
			model.stopWorker();
			model.startWorker();
		}
		start("/small", "a.txt");
		await(model::isOpening);
		// A second worker, had one survived, would have time here to fetch the file again and
		// raise the count.
		Thread.sleep(200);
		assertEquals(1, model.getAttempts());
	}

	/** Starts the model as the download applet does: worker first, then its file list. */
	private void start(String... pathsAndNames) {
		// An embedded list with no file chooser is enough, since only addFile and getFiles are
		// used.
		FileListPanel list = new FileListPanel(new Vector(), new DownloadUI(), null);
		for (int i = 0; i < pathsAndNames.length; i += 2)
			list.addFile(url(pathsAndNames[i]), dir.resolve(pathsAndNames[i + 1]).toString(), false);
		model.setLogId(Integer.valueOf(41));
		model.startWorker();
		// getFiles hands the model copies of the rows' pairs.
		model.setFiles(list.getFiles());
		model.startOrResume();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Declares 10 MB but sends 8 bytes every 20 ms, for at most 10 s. */
	private void trickle(HttpExchange exchange) throws IOException {
		// The declared 10 MB cannot arrive within the test, so the download stays in progress
		// until it is cancelled.
		exchange.sendResponseHeaders(200, 10_000_000);
		OutputStream out = exchange.getResponseBody();
		try {
			for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(20)) {
				out.write(new byte[8]);
				out.flush();
			}
		} catch (IOException e) {
			dropped.countDown();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		exchange.close();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms and fails with "timed out" after 10 s.
		for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean(); Thread.sleep(10))
			assertTrue(System.nanoTime() < end, "timed out");
	}
}
