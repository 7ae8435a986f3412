package quadazo.transfer;

import java.applet.Applet;
import java.awt.Window;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JDialog;

import quadazo.transfer.resources.ResourceLoader;

/**
 * The browser's side in tests: the start's host as applet stub and context,
 * recording the documents it is asked to show, and a closer for the message
 * boxes the code shows.
 */
public class TestPage extends AppletStart {
	public final Vector shownDocuments = new Vector();

	public TestPage() throws Exception {
		super(Files.createTempDirectory("page").toUri().toURL());
	}

	/**
	 * Records the URL and does not open it.
	 */
	public void showDocument(URL url, String target) {
		shownDocuments.addElement(url);
	}

	/** Readies the resources of the key as FileTransferApplet.setUpApplet does. */
	public static Integer resources(int key) throws Exception {
		// Each call builds a new applet and page.
		Applet applet = new Applet();
		applet.setStub(new TestPage());
		Integer instanceKey = Integer.valueOf(key);
		ResourceLoader.getInstance(instanceKey).initialize(applet);
		return instanceKey;
	}

	/** Closes every dialog that shows until close() is called, which returns how many it closed. */
	public static class DialogCloser extends Thread {
		private volatile boolean running = true;
		private int closed;

		public DialogCloser() {
			// A daemon thread, so a test that never calls close() does not keep the JVM running.
			setDaemon(true);
			start();
		}

		public void run() {
			while (running) {
				Window[] windows = Window.getWindows();
				for (int i = 0; i < windows.length; i++) {
					if (windows[i] instanceof JDialog && windows[i].isShowing()) {
						windows[i].dispose();
						// Only this thread writes closed; the join() in close() makes the count
						// visible to the caller.
						closed++;
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		public int close() throws InterruptedException {
			running = false;
			join();
			return closed;
		}
	}
}
