package quadazo.transfer.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quadazo.transfer.TestPage;

/**
 * The upload request on the wire: FileArchiver with its transport's steps in
 * the order execute() calls them, into a local server socket.
 */
class UploadRequestTest {
	@TempDir
	File folder;

	private ServerSocket server;
	/**
	 * A Vector because the server thread adds requests while the test thread reads them.
	 */
	private final Vector requests = new Vector();
	private Thread serverThread;

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 takes any free port, and only loopback connections are accepted.
		server = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
		serverThread = new Thread() {
			public void run() {
				try {
					// Ends when stopServer() closes the socket: accept() then throws, and the
					// catch below swallows it.
					while (true) {
						Socket s = server.accept();
						// a request ends when nothing more comes for a while
						s.setSoTimeout(700);
						ByteArrayOutputStream request = new ByteArrayOutputStream();
						InputStream in = s.getInputStream();
						byte[] buffer = new byte[4096];
						try {
							// Reads until the client closes or 700 ms pass with no bytes.
							for (int n; (n = in.read(buffer)) != -1;)
								request.write(buffer, 0, n);
						} catch (SocketTimeoutException e) {
						}
						requests.addElement(request.toByteArray());
						// The reply goes out only after the request is stored, so a client waiting
						// for it cannot see it before requests holds the request.
						s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nstored\r\n".getBytes());
						s.close();
					}
				} catch (Exception e) {
				}
			}
		};
		serverThread.start();
	}

	@AfterEach
	void stopServer() throws Exception {
		server.close();
		// A bounded wait, so a server thread that does not stop cannot hang the test.
		serverThread.join(5000);
	}

	private File file(String name, String text) throws Exception {
		File f = new File(folder, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private FileArchiver archiver(File[] files) throws Exception {
		FileArchiver archiver = new FileArchiver();
		archiver.setLogId(TestPage.resources(41));
		URL page = new URL("http", server.getInetAddress().getHostAddress(), server.getLocalPort(), "/page.html");
		archiver.setBaseUrl(page);
		archiver.setUploadUrl(new URL(page, "/upload"));
		for (int i = 0; i < files.length; i++)
			archiver.getFiles().addElement(files[i]);
		archiver.startOrResume();
		return archiver;
	}

	// the transport steps as FileArchiver.execute() takes them
	private void send(FileArchiver archiver, AbstractFileTransfer transport) throws Exception {
		// closeStream() runs in finally so the connection closes when a step throws; the server
		// then sees the end of the request.
		try {
			if (archiver.isSequential()) {
				transport.transferAll();
			} else {
				transport.transfer();
				transport.sendFormEntries();
				transport.transferAll();
			}
		} finally {
			transport.closeStream();
		}
	}

	private String request(int i) {
		// ISO-8859-1 maps each byte to one char, so any request bytes decode.
		return new String((byte[]) requests.elementAt(i), StandardCharsets.ISO_8859_1);
	}

	private void awaitRequests(int count) throws InterruptedException {
		// Waits at most 100 × 50 ms = 5 s and returns even if fewer requests came; the assertions
		// then fail.
		for (int i = 0; i < 100 && requests.size() < count; i++)
			Thread.sleep(50);
	}

	// The request and the page's cookies go out; the file part's name is
	// encoded in a charset whose name is a hidden string, so the upload stops
	// there (README) before any file's bytes are sent.
	@Test
	void plainUploadSendsTheRequestThenStopsAtTheFilePart() throws Exception {
		File a = file("a.txt", "first file's bytes");
		FileArchiver archiver = archiver(new File[] { a });
		archiver.addCookie("session", "from the page");

		assertThrows(UnsupportedEncodingException.class, () -> send(archiver, new SocketTransport(archiver)));

		awaitRequests(1);
		String request = request(0);
		assertTrue(request.startsWith("/upload"));
		assertTrue(request.contains("127.0.0.1" + server.getLocalPort()));
		assertTrue(request.contains(archiver.baseUrl.toString()));
		assertTrue(request.contains("sessionfrom the page"));
		assertFalse(request.contains("first file's bytes"));
		assertEquals(1, archiver.getAttempts());
	}

	@Test
	void zipUploadStopsBeforeTheArchiveOpens() throws Exception {
		FileArchiver archiver = archiver(new File[] { file("a.txt", "first file's bytes") });
		archiver.setZipMode(true);
		archiver.setZipFileName("batch.zip");

		assertThrows(UnsupportedEncodingException.class, () -> send(archiver, new SocketTransport(archiver)));

		awaitRequests(1);
		// Every zip entry header starts with the bytes "PK", so none went out.
		assertFalse(request(0).contains("PK"));
		// Unlike the plain upload, the zip path stops before an attempt is counted.
		assertEquals(0, archiver.getAttempts());
	}

	// a null name is refused and the archive keeps its name
	@Test
	void zipUploadWithANullNameStopsLikeANamedOne() throws Exception {
		FileArchiver archiver = archiver(new File[] { file("a.txt", "first file's bytes") });
		archiver.setZipMode(true);
		archiver.setZipFileName(null);

		assertThrows(UnsupportedEncodingException.class, () -> send(archiver, new SocketTransport(archiver)));
	}

	// One request per file; a failed file asks whether to go on, and closing
	// that question ends the upload with the file's error.
	@Test
	void sequentialUploadAsksThenEndsAtAFailedFile() throws Exception {
		FileArchiver archiver = archiver(new File[] { file("a.txt", "first file's bytes"), file("b.txt", "second") });
		archiver.setSequential(true);
		TestPage.DialogCloser closer = new TestPage.DialogCloser();

		assertThrows(UnsupportedEncodingException.class, () -> send(archiver, new SocketTransport(archiver)));

		assertEquals(1, closer.close());
		awaitRequests(1);
		// The second file never got a request: closing the question ended the upload.
		assertEquals(1, requests.size());
		assertTrue(request(0).startsWith("/upload"));
		assertFalse(request(0).contains("first file's bytes"));
	}
}
