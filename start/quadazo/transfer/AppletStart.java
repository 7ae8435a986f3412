/*
 * Runs one applet outside a browser by acting as both its stub and its context. main fills the
 * parameter table from the command line, creates the applet by class name, and shows it in a
 * frame. It then calls init, and calls start only if init returns. Document and code base are both
 * the working directory, while showDocument and showStatus print their arguments to standard out.
 */
package quadazo.transfer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Does a browser's part for one applet and no more: a frame holds it, its
 * parameters come from the command line as name=value, and init() then
 * start() are called. What init() throws is printed as a browser's Java
 * console prints it; the frame stays until it is closed.
 *
 * java quadazo.transfer.AppletStart quadazo.transfer.gui.UploadUI name=value ...
 */
public class AppletStart implements AppletStub, AppletContext {
	protected final Hashtable parameters = new Hashtable();
	private final Vector applets = new Vector();
	private final URL base;

	public AppletStart(URL base) {
		this.base = base;
	}

	public static void main(String[] args) throws Exception {
		// toURI ends a directory's URL with a slash, so relative names resolve inside the working
		// directory.
		AppletStart browser = new AppletStart(new File(".").getAbsoluteFile().toURI().toURL());
		for (int i = 1; i < args.length; i++) {
			// Each argument is split at its first '='; for "a=b=c" the name is a and the value is
			// "b=c".
			int separator = args[i].indexOf('=');
			browser.parameters.put(args[i].substring(0, separator), args[i].substring(separator + 1));
		}
		// The applet class needs a public no-argument constructor.
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		browser.applets.addElement(applet);
		// The stub is set before init, so getParameter and getDocumentBase already answer while
		// init runs.
		applet.setStub(browser);

		Frame frame = new Frame(args[0]);
		frame.add(applet);
		frame.setSize(500, 300);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		frame.setVisible(true);

		try {
			applet.init();
			System.out.println(args[0] + ": init() returned");
		} catch (Throwable t) {
			System.out.println(args[0] + ": init() failed");
			t.printStackTrace(System.out);
			return;
		}
		applet.start();
		System.out.println(args[0] + ": start() returned");
	}

	// AppletStub
	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return base;
	}

	public URL getCodeBase() {
		return base;
	}

	/**
	 * A name not given on the command line yields null.
	 */
	public String getParameter(String name) {
		return (String) parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	/**
	 * Resize requests are ignored; the frame keeps its 500 by 300 size.
	 */
	public void appletResize(int width, int height) {
	}

	// AppletContext
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		// Every name yields null, though getApplets lists the one applet.
		return null;
	}

	public Enumeration getApplets() {
		return applets.elements();
	}

	public void showDocument(URL url) {
		// The one-argument form reports the target "_self".
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument: " + url + " in " + target);
	}

	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	/**
	 * Streams are not kept: setStream drops them, and getStream and getStreamKeys return null.
	 */
	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator getStreamKeys() {
		return null;
	}
}
