/*
 * Base class for a browser-embedded file transfer applet. It checks at init whether it may reach
 * the file system, copies applet parameters into one TransferTask (cookies, headers, timeout,
 * buffer size, proxy and destination URLs), builds a file chooser dialog, and ties the task's
 * worker thread to the applet lifecycle. init calls setUpApplet, which runs the parameter readers
 * in a fixed order, then builds the dialog and sets state to 0. Subclasses supply getSelectedFiles
 * and onReady and move state to 1 through setInitialized. The JavaScript window handle is cached
 * in window and cleared on stop.
 */
package quadazo.transfer.gui;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;
import netscape.security.PrivilegeManager;
import quadazo.transfer.archive.TransferTask;
import quadazo.transfer.resources.ResourceLoader;

public abstract class FileTransferApplet extends Applet {
	/**
	 * Filter strings from consecutive numbered parameters, kept in parameter order by
	 * loadParameters.
	 */
	private Vector filters;

	private String statusText;
	private String directory;
	private TransferTask transfer;
	private boolean isAllowedToShowFiles;
	private boolean isAllowedToShowTransferStatus;
	private boolean isAllowedToRemoveFiles;
	/**
	 * Maps a lower-cased file extension to the Image loaded for it in loadParameters; a later
	 * entry for the same extension replaces an earlier one.
	 */
	private Hashtable fileIcons;
	private boolean showTransferButton;

	/**
	 * Lifecycle marker: -1 before init finishes or after destroy, 0 once init has completed, 1
	 * after setInitialized(true).
	 */
	private int state = -1;
	private boolean destroyed;

	/**
	 * Built in init only while it is still null, so a second init keeps the existing dialog.
	 */
	protected FileChooserDialog fileDialog;
	private boolean isAllowedToSelectDirectories;
	private URL redirectUrl; // optional redirect URL to use when applet cannot run
	/**
	 * Browser window dimensions read through JavaScript eval in setUpApplet and again on every
	 * start, but only outside legacy mode.
	 */
	protected Dimension size;
	private JSObject window;
	private boolean isAllowedToShowCompleteDialog;
	/**
	 * Set in init when a VM system property lacks an expected prefix; it changes the permission
	 * test, the dialog choice and the proxy lookup.
	 */
	protected boolean legacyMode = false;
	/**
	 * Identity hash of this applet, used as the key for the per-instance ResourceLoader and the
	 * transfer's log id, and released in destroy.
	 */
	protected Integer instanceKey;
	/**
	 * Cleared when setUpApplet cannot get the window handle or read the window size.
	 */
	protected boolean dimensionsValid = true;
	protected String defaultString = decode("");

	/**
	 * Leaves transfer null, so any method that reaches getTransfer relies on the TransferTask
	 * constructor having been used.
	 */
	public FileTransferApplet() {
		instanceKey = new Integer(this.hashCode());
		isAllowedToShowFiles = false;
		isAllowedToRemoveFiles = true;
		filters = new Vector();
		fileIcons = new Hashtable();
		directory = "";
		fileDialog = null;
		state = -1;
		destroyed = false;
		redirectUrl = null;
	}

	/**
	 * Tags the task's log with this instance's key before storing the task.
	 */
	public FileTransferApplet(TransferTask transfer) {
		this();
		transfer.setLogId(instanceKey);
		this.transfer = transfer;
	}

	/**
	 * Marks the applet destroyed and resets state before disposing the dialog, so isInitialized
	 * and isFileDialogOpen return false from here on.
	 */
	public void destroy() {

		setStatus(decode(""));
		
		destroyed = true;
		state = -1;

		// Dispose the file dialog
		if (fileDialog != null)
			fileDialog.dispose();
		// Frees the per-instance resources keyed by instanceKey; this happens after the last
		// setStatus call, which still needs them.
		ResourceLoader.release(instanceKey);

		super.destroy();
	}

	Integer getInstanceKey() {
		return instanceKey;
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * Returns null when the task has no error URL.
	 */
	public String getErrorURL() {
		if (getTransfer().getErrorUrl() != null)
			return getTransfer().getErrorUrl().toString();
		else
			return null;
	}

	public Hashtable getFileIcons() {
		return fileIcons;
	}

	public Vector getFilters() {
		return filters;
	}

	public String getFinalURL() {
		if (getTransfer().getFinalUrl() != null)
			return getTransfer().getFinalUrl();
		else
			return null;
	}

	public boolean getIsAllowedToRemoveFiles() {
		return isAllowedToRemoveFiles;
	}

	public boolean getIsAllowedToSelectDirectories() {
		return isAllowedToSelectDirectories;
	}
	
	public boolean getIsAllowedToShowCompleteDialog() {
		return isAllowedToShowCompleteDialog;
	}

	public boolean getIsAllowedToShowFiles() {
		return isAllowedToShowFiles;
	}

	public boolean getIsAllowedToShowTransferStatus() {
		return isAllowedToShowTransferStatus;
	}

	public boolean getIsURLTransfer() {
		return getTransfer().isUrlTransfer();
	}

	protected TransferTask getTransfer() {
		return transfer;
	}

	public String[][] getParameterInfo() {
		return new String[][] { { decode(""), decode(""), decode("") } };
	}

	protected URL getServerUrl() throws Exception {
		return new URL(decode(""));
	}

	// Return file select request.
	public abstract int[] getSelectedFiles();

	/**
	 * Joins the selected indices in order; returns null when getSelectedFiles returns null and an
	 * empty string for an empty selection.
	 */
	public String getSelectedFilesAsString() {
		String result = "";
		int[] selection = getSelectedFiles();
		if (selection == null)
			return null;
		if (selection.length == 0)
			return result;
		result += selection[0];
		for (int i = 1; i < selection.length; i++)
			result += "" + selection[i];
		return result;
	}

	/**
	 * Fetches the handle lazily and hands it to the transfer; failures are swallowed and leave
	 * window null, so the next call tries again.
	 */
	protected JSObject getWindow() {
		// Initialize JavaScript bridge.
		if (window == null) {
			try {
				window = JSObject.getWindow(this);
				getTransfer().setJsObject(window);
			} catch (Exception e) {
			}
		}
		return window;
	}

	/**
	 * Class objects loaded by name on first use and cached in static fields shared by all
	 * instances.
	 */
	static Class urlClass, stringClass, integerClass;

	/**
	 * Read once per init; when set, legacy mode also requests the privilege, also builds the
	 * reflective dialog, and continues past the legacy early return to the JavaScript referrer
	 * lookup.
	 */
	static boolean retryAfterFailure;

	// Loads a class by name, failing with an error like a class literal would.
	private static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public void init() {
		// Snapshot of the static flag so the whole init sees one value.
		boolean retry = retryAfterFailure;
		
		// Display some information about this applet when it loads
		System.out.print(getAppletInfo());
		
		// Legacy mode unless the VM property carries the expected prefix.
		if (!System.getProperty(decode("")).startsWith(decode(""))) {
			// The transfer is told as well, so it can follow the same mode.
			legacyMode = true;
			getTransfer().markLegacyMode();
		}
		
		applyDebugSetting();
		setStatus(decode(""));

		// Perform functionality test.
		boolean fGrantedPermissions = false;
		if (legacyMode) {
			try {
				// In legacy mode, reading the root directory serves as the permission test; a
				// thrown exception means access is denied.
				new File(File.separator).canRead();
				fGrantedPermissions = true;
			} catch (Exception e) {
				logError(decode(""), e);
			}
		}

		// Outside legacy mode the privilege is always requested; in legacy mode only after the
		// read test failed and retry is set.
		if (!fGrantedPermissions && (!legacyMode || retry)) {
			try {
				PrivilegeManager.enablePrivilege(decode(""));
				fGrantedPermissions = true;
			} catch (Exception e) {
				logError(decode(""), e);
			}
		}
		
		// Without permission, init shows the redirect page if that parameter parses, or else a
		// localized status message, and returns before state becomes 0.
		if (!fGrantedPermissions) {
			redirectUrl = getUrlParameter(decode(""), null);
			if (redirectUrl != null) {
				getAppletContext().showDocument(redirectUrl, decode(""));
			} else {
				getAppletContext().showStatus(ResourceLoader.getInstance(instanceKey).getString(decode("")));
			}
			return;
		}

		// Must run before the dialog is built, since loadParameters sets
		// isAllowedToSelectDirectories, which the dialog constructors receive.
		setUpApplet();

		if (fileDialog == null) {
			try {
				if (!legacyMode)
					PrivilegeManager.enablePrivilege(decode(""));
			} catch (Exception e) {
			}
			String title = getStringParameter(decode(""), ResourceLoader
					.getInstance(instanceKey).getString(decode("")));
			// Always true outside legacy mode; in legacy mode true only when the parameter is
			// present and not "true", because Boolean.valueOf accepts only that word.
			boolean useDefaultDialog = !legacyMode || !getBooleanParameter(decode(""), true);
			if (useDefaultDialog) {
				fileDialog = new GisFileDialogFrameSwing(title, true, getIsAllowedToSelectDirectories(), instanceKey, null);
			}
			// The reflective dialog is used when the Swing one is not, or on retry, where it
			// replaces the Swing dialog just built; failures are printed and leave fileDialog
			// unchanged.
			if (!useDefaultDialog || retry) {
				// Load the dialog class by reflection.
				try {
					// Fills in a default directory from a system property only when none was
					// configured.
					if (getDirectory().equalsIgnoreCase("")) {
						setDirectory(System.getProperty(decode("")));
					}
					// Looks up a five-argument constructor and passes the title, true, the
					// directory-selection flag, the instance key and a raw parameter value.
					fileDialog = (FileChooserDialog) Class
						.forName(decode(""))
							.getDeclaredConstructor(
									new Class[] {stringClass != null ? stringClass : (stringClass = loadClass(decode(""))), boolean.class, boolean.class,
											integerClass != null ? integerClass : (integerClass = loadClass(decode(""))),
											stringClass != null ? stringClass : (stringClass = loadClass(decode("")))})
							.newInstance(new Object[] { title, Boolean.TRUE,
									new Boolean(getIsAllowedToSelectDirectories()),
									instanceKey, getParameter(decode("")) });
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			
			// Resizable and modal default to false unless the parameters enable them.
			fileDialog.setResizable(getBooleanParameter(decode(""), false));
			fileDialog.setModal(getBooleanParameter(decode(""), false));
			fileDialog.setParent(this);
		}

		// Verbose logging depends on the prefix of another VM property.
		getTransfer().setBaseUrl(getDocumentBase());
		String systemProperty = System.getProperty(decode(""));
		getTransfer().setVerbose(systemProperty.startsWith(decode("")));

		// For legacy transfers, set referrer now.
		if (legacyMode) {
			// Legacy mode takes the referrer from a system property; without retry, init ends here
			// with state 0 and skips the JavaScript lookup.
			getTransfer().setReferrer(System.getProperty(decode("")));
			if (!retry) {
				state = 0;
				return;
			}
		}

		// window is only non-null if the JSObject lookup in setUpApplet succeeded.
		if (window != null) {
			try {
				String referrer = (String) window.eval(decode(""));
				getTransfer().setReferrer(referrer);
			} catch (Exception e) {
				// Do nothing -- might not be supported
			}
		}

		// Initialization complete.
		state = 0;
	}

	protected boolean isDestroyed() {
		return destroyed;
	}

	/**
	 * Checks isInitialized first, so fileDialog is only touched once state is 1.
	 */
	public boolean isFileDialogOpen() {
		return isInitialized() && fileDialog.isShowing();
	}

	public boolean isInitialized() {
		if (state == 1)
			return true;
		else
			return false;
	}

	/**
	 * True between the end of init and the subclass's call to setInitialized(true).
	 */
	protected boolean isInitializing() {
		if (state == 0)
			return true;
		else
			return false;
	}

	protected boolean isTransferCancelled() {
		return getTransfer().isCancelled();
	}

	public boolean isTransferring() {
		return !getTransfer().isIdle();
	}

	protected abstract void onReady();

	/**
	 * Any present value other than "true" (case ignored) yields false, not the default; for
	 * example "yes" gives false.
	 */
	protected boolean getBooleanParameter(String param, boolean defaultValue) {
		String value = getParameter(param);
		if (value != null) {
			return Boolean.valueOf(value).booleanValue();
		} else {
			return defaultValue;
		}
	}

	/**
	 * One special value gives opaque white; otherwise a seven-character value with the expected
	 * prefix has its last six characters parsed as hex RGB, so 336699 gives red 0x33, green 0x66
	 * and blue 0x99.
	 */
	protected Color getColorParameter(String param, Color defaultValue) {
		String colorString = getParameter(param);
		if (colorString != null && colorString.equals(decode("")))
			return new Color(1f, 1f, 1f, 1f);

		if (colorString != null && colorString.length() == 7
				&& colorString.startsWith(""))
			try {
				return new Color(Integer.parseInt(colorString.substring(1), 16));
			} catch (NumberFormatException nfe) {
			}
		// Other lengths or bad hex digits fall back to defaultValue.
		return defaultValue;
	}

	/**
	 * An unparsable value such as "12.5" falls back to defaultValue instead of throwing.
	 */
	protected int getIntParameter(String param, int defaultValue) {
		String valueString = getParameter(param);
		if (valueString != null)
			try {
				return Integer.parseInt(valueString);
			} catch (Exception x) {
			}
		return defaultValue;
	}

	protected long getLongParameter(String param, long defaultValue) {
		String valueString = getParameter(param);
		if (valueString != null)
			try {
				return Long.parseLong(valueString);
			} catch (Exception x) {
			}
		return defaultValue;
	}

	protected String getStringParameter(String param, String defaultValue) {
		String stringValue = getParameter(param);
		if (stringValue != null)
			return stringValue;
		else
			return defaultValue;
	}

	/**
	 * Tries the string as an absolute URL, then relative to the document base, so
	 * "upload/done.html" resolves beside the page; null when the input is null or both attempts
	 * fail.
	 */
	protected URL parseUrl(String urlString) {
		if (urlString != null) {
			try {
				return new URL(urlString);
			} catch (MalformedURLException e) {
				try {
					return new URL(getDocumentBase(), urlString);
				} catch (MalformedURLException e1) {
				}
			}
		}
		return null;
	}

	/**
	 * Same two-step resolution as parseUrl, but a missing or unresolvable value yields
	 * defaultValue.
	 */
	protected URL getUrlParameter(String param, URL defaultValue) {
		String urlString = getParameter(param);
		if (urlString != null) {
			try {
				return new URL(urlString);
			} catch (MalformedURLException e1) {
				try {
					return new URL(getDocumentBase(), urlString);
				} catch (MalformedURLException e2) {
				}
			}
		}
		return defaultValue;
	}

	/**
	 * Socket transfer is the default; the timeout (default 300000) applies only in that mode, and
	 * URL transfer is set to its opposite. configureProxy runs later and may switch URL transfer
	 * back on.
	 */
	protected void applyTransferSettings() {
		boolean socketTransfer = getBooleanParameter(decode(""), true);
		int transferTimeout = getIntParameter(decode(""), 300000);
		if (socketTransfer)
			getTransfer().setTimeout(transferTimeout);
		getTransfer().setUrlTransfer(!socketTransfer);

		int bufferSize = getIntParameter(decode(""), 2048);
		getTransfer().setBufferSize(bufferSize);

		boolean autoResume = getBooleanParameter(decode(""),
				false);
		getTransfer().setResumable(autoResume);
	}

	/**
	 * Reads numbered parameters from 1 until the first missing one, so with entries 1, 2 and 4
	 * only 1 and 2 are read. Each pair is split at the first separator; entries without one are
	 * skipped, but counting goes on.
	 */
	protected void readCookies() {
		int i = 1;
		while (getStringParameter(decode("") + i, null) != null) {
			String cookiePair = getStringParameter(decode("") + i, null);
			if (cookiePair.indexOf("") != -1) {
				int separator = cookiePair.indexOf("");
				getTransfer().addCookie(cookiePair.substring(0, separator),
						cookiePair.substring(separator + 1));
			}
			i++;
		}
	}

	/**
	 * init calls this before its first setStatus so early debug messages follow the parameter;
	 * setUpApplet applies it again.
	 */
	protected void applyDebugSetting() {
		ResourceLoader.getInstance(instanceKey).setDebug(getBooleanParameter(decode(""), false));
	}

	/**
	 * Empty hook that setUpApplet calls after proxy setup and before the destination URLs are
	 * loaded.
	 */
	protected void onInitialized() {
	}

	protected void loadParameters() {
		Color appletBgColor = null;
		Image img;
		int i;
		String filter;

		// Check parameters for new values
		isAllowedToSelectDirectories = getBooleanParameter(decode(""), true);
		isAllowedToShowFiles = getBooleanParameter(decode(""), true);
		isAllowedToShowCompleteDialog = getBooleanParameter(decode(""), true);
		isAllowedToShowTransferStatus = getBooleanParameter(decode(""), true);
		directory = getStringParameter(decode(""), "");

		// Check if our directory is valid
		if (!getBooleanParameter(decode(""), false)) {
			if (!directory.equals("") && !new File(directory).isDirectory()) {
				setStatus(decode("")
						+ directory);
				directory = "";
			}
		}
		isAllowedToRemoveFiles = getBooleanParameter(decode(""), true);
		i = 1;
		while (getStringParameter(decode("")+ i, null) != null) {
			filters.addElement(getStringParameter(decode("")+ i, null));
			i++;
		}

		// Process icons
		i = 1;
		// Each icon entry names an image resource before its separator and lists extensions after
		// it.
		while (getStringParameter(decode("") + i, null) != null) {
			// Read filter.
			filter = getStringParameter(decode("") + i, null);
			// The counter moves on before the continue below, so an image that fails to load skips
			// its entry instead of looping forever.
			i++;

			// Get imge from filter name
			img = ResourceLoader.getInstance(instanceKey).loadResourceImage(
					filter.substring(0, filter.indexOf("")).trim(), this);
			if (img == null) {
				continue;
			}

			// Parse extensions for icon.
			java.util.StringTokenizer st = new java.util.StringTokenizer(filter
					.substring(filter.indexOf("")), decode(""));
			while (st.hasMoreTokens()) {
				String ext = st.nextToken().toLowerCase();
				fileIcons.put(ext, img);
			}
		}
		// An explicit colour parameter wins; otherwise the page colour is read through JavaScript,
		// and the same seven-character rule as getColorParameter applies.
		appletBgColor = getColorParameter(decode(""), null);
		if (appletBgColor != null)
			this.setBackground(appletBgColor);
		else {
			// Attempt to use JavaScript background.
			try {
				if (window != null) {
					String applet_bgcolor = (String) window
							.eval(decode(""));
					setStatus(decode("")+ applet_bgcolor);
					if (applet_bgcolor != null
							&& applet_bgcolor.length() == 7
							&& applet_bgcolor.startsWith(""))
						this.setBackground(new Color(Integer.parseInt(
								applet_bgcolor.substring(1), 16)));
				}
			} catch (Exception e) {
				logError(decode(""), e);
			}
		}

		showTransferButton = getBooleanParameter(decode(""), true);
	}

	/**
	 * Uses the same numbered-parameter and first-separator scheme as readCookies, adding each pair
	 * as a pending header.
	 */
	protected void readRequestHeaders() {
		int i = 1;
		while (getStringParameter(decode("") + i, null) != null) {
			String headerPair = getStringParameter(decode("") + i, null);
			if (headerPair.indexOf("") != -1) {
				int separator = headerPair.indexOf("");
				getTransfer().addPendingHeader(headerPair.substring(0, separator),
						headerPair.substring(separator + 1));
			}
			i++;
		}
	}

	/**
	 * The window lookup comes first because loadParameters and configureProxy use window, and the
	 * ResourceLoader is set up before the parameter readers that load images and log through it.
	 */
	protected void setUpApplet() {

		// Try to get window handle.
		try {
			window = JSObject.getWindow(this);
			getTransfer().setJsObject(window);
			if (!legacyMode)
				size = new Dimension(((Double) window.eval(decode(""))).intValue(), ((Double) window.eval(decode(""))).intValue());
		} catch (Exception e3) {
			// On failure window stays null, which later makes the JavaScript steps skip.
			dimensionsValid = false;
			logError(decode(""), e3);
		}

		applyDebugSetting();

		// Load resources
		ResourceLoader.getInstance(instanceKey).initialize(this);

		// Other initialization.
		readCookies();
		loadParameters();
		readRequestHeaders();
		applyTransferSettings();

		// Proxy settings
		configureProxy();

		// More stuff can happen here.
		onInitialized();

		// Now load destination URLs.
		loadDestinationUrls();
	}

	/**
	 * Proxy setup is skipped entirely when the server host contains a marker string; if
	 * getServerUrl throws, the check is ignored and setup continues.
	 */
	protected void configureProxy() {

		URL proxyParameter = null;
		try {
			if (getServerUrl().getHost().indexOf(decode("")) != -1) {
				setStatus(decode(""));
				return;
			}
		} catch (Exception e) {
		}

		proxyParameter = getUrlParameter(decode(""), null);
		if (proxyParameter != null)
			getTransfer().setProxyUrl(proxyParameter);

		getTransfer().setUseProxy(
				getBooleanParameter(decode(""), false));

		// get proxy
		if (getTransfer().isUseProxy()) {
			// Use parameters (default).
		} else if (legacyMode) {
			// In legacy mode the prefix of a VM property decides between the two reflective
			// lookups.
			if (System.getProperty(decode("")).startsWith(decode(""))) {
				findProxy();
			} else {
				findProxies();
			}
		} else {
			if (window == null)
				return;

			try {
				JSObject proxySettings = (JSObject) window.getMember(decode(""));
				Object res = proxySettings.call(decode(""), new Object[] { decode("") });

				// JavaScript numbers arrive as Double; code 1 supplies host and port, code 2 a
				// full proxy URL and forces URL transfer, and any other code changes nothing.
				switch (((Double) res).intValue()) {
				case 1:
					String proxy = proxySettings.call(decode(""),
							new Object[] { decode("") }).toString();
					int port = ((Double) proxySettings.call(decode(""),
							new Object[] { decode("") })).intValue();
					getTransfer()
							.setProxyUrl(
									new URL(decode("") + proxy
											+ "" + port));
					getTransfer().setUseProxy(true);
					break;
				case 2:
					Object proxyUrl = proxySettings.call(decode(""),
							new Object[] { decode("") });
					getTransfer().setProxyUrl(new URL(proxyUrl.toString()));
					getTransfer().setUseProxy(true);
					getTransfer().setUrlTransfer(true);
					break;
				}
			} catch (Exception e) {
				logError(decode(""), e);
			}
		}
	}

	/**
	 * Each setting is applied only when its parameter is present, so absent ones keep the task's
	 * current values; redirectUrl is reassigned and may become null.
	 */
	protected void loadDestinationUrls() {
		URL destUrl = null;

		// Error URL
		destUrl = getUrlParameter(decode(""), null);
		if (destUrl != null)
			getTransfer().setErrorUrl(destUrl);

		// Final URL
		destUrl = getUrlParameter(decode(""), null);
		if (destUrl != null)
			getTransfer().setFinalUrl(destUrl.toString());

		// Status
		if (getStringParameter(decode(""), null) != null) {
			getTransfer().setStatusText(
					getStringParameter(decode(""), null));
		}

		redirectUrl = getUrlParameter(decode(""), null);
	}

	/**
	 * Writes to the per-instance debug log, not the browser status bar, which init reaches only
	 * through showStatus.
	 */
	protected void setStatus(String status) {
		ResourceLoader.getInstance(instanceKey).debugLog(status);
	}

	protected void logError(String errorMessage, Exception e) {
		ResourceLoader.getInstance(instanceKey).logError(errorMessage, e);
	}
	
	protected void resetTransfer() {
		getTransfer().reset();
	}
	
	public void setDirectory(String newDirectory) {
		directory = newDirectory;
	}

	/**
	 * Returns the task's answer, or false when the string cannot be resolved to a URL.
	 */
	public boolean setErrorURL(String errorUrl) {
		URL url = parseUrl(errorUrl);
		if (url != null)
			return getTransfer().setErrorUrl(url);
		else
			return false;
	}

	/**
	 * Ignored until state is 1, so the dialog is never touched earlier.
	 */
	public void setFileDialogTitle(String string) {
		if (isInitialized())
			fileDialog.setTitle(string);
	}

	public boolean setFinalURL(String finalUrl) {
		URL url = parseUrl(finalUrl);
		if (url != null)
			return getTransfer().setFinalUrl(url.toString());
		else
			return false;
	}

	/**
	 * false resets state to -1, not to the 0 that init sets.
	 */
	protected void setInitialized(boolean initialized) {
		state = initialized ? 1 : -1;
	}

	public boolean shouldShowTransferButton() {
		return showTransferButton;
	}

	/**
	 * Reads the window size again on each start through getWindow, which fetches a new handle
	 * after stop cleared it; the worker starts before super.start.
	 */
	public void start() {
		if (!legacyMode) {
			try {
				size = new Dimension(((Double) getWindow().eval(decode(""))).intValue(), ((Double) getWindow().eval(decode(""))).intValue());
			} catch (Exception e3) {
				logError(decode(""), e3);
			}
		}
		getTransfer().startWorker();
		super.start();
	}

	/**
	 * Hides the dialog and resets the transfer before stopping its worker, then drops the window
	 * handle so the next start fetches a new one.
	 */
	public void stop() {
		setStatus(decode(""));
		if (fileDialog != null)
			fileDialog.setVisible(false);

		getTransfer().reset();
		getTransfer().stopWorker();
		
		window = null;
		super.stop();
	}

	/**
	 * Through reflection, gets a configuration object from a static no-argument method, asks it
	 * for the proxy of the server URL, and builds the proxy URL from its host and port. Any
	 * Throwable is caught and only logged.
	 */
	private void findProxy() {
		// Look up the proxy for the server URL through reflection.
		try {
			Object proxyConfig = Class.forName(decode(""))
					.getMethod(decode(""), null).invoke(null, null);
			if (proxyConfig != null) {
				setStatus(decode(""));
				Object proxy = proxyConfig.getClass().getMethod(
						decode(""),
						new Class[] {
								urlClass != null ? urlClass : (urlClass = loadClass(decode(""))) }).invoke(
						proxyConfig, new Object[] { getServerUrl() });
				if (proxy != null) {
					String hostname = (String) proxy.getClass().getMethod(decode(""),
							null).invoke(proxy, null);
					// A null host means no proxy, and the transfer is left unchanged.
					if (hostname != null) {
						int port = ((Integer) proxy.getClass().getMethod(
								decode(""), null).invoke(proxy, null))
								.intValue();
						getTransfer().setProxyUrl(
								new URL(decode("")
										+ hostname + ""
										+ port));
						getTransfer().setUseProxy(true);
					}
				}
			}
		} catch (Throwable t) {
			    setStatus(decode(""));
		}
	}

	/**
	 * Through reflection, calls a static method that takes the server URL; an array result is
	 * scanned, and a null result can switch the transfer to URL mode when a VM property matches.
	 * Any other result is ignored.
	 */
	private void findProxies() {
		try {
			setStatus(decode(""));

			Class pCls;
			pCls = Class.forName(decode(""));
			Method pMethod = pCls.getMethod(decode(""),
					new Class[] { urlClass != null ? urlClass
							: (urlClass = loadClass(decode(""))) });
			Object proxyConfig = pMethod.invoke(pCls, new Object[] { getServerUrl() });

			if (proxyConfig != null) {
				if (proxyConfig.getClass().isArray()) {
					Object[] proxies = (Object[]) proxyConfig;
					Object proxy = null;
					// Entries whose boolean check returns true are skipped; each remaining entry
					// overwrites the proxy URL, so the last one wins.
					for (int i = 0; i < proxies.length; i++) {
						if (((Boolean) (proxies[i].getClass().getMethod(
								decode(""), null)
								.invoke(proxies[i], null))).booleanValue()) {
							continue;
						}
						proxy = proxies[i];
						String hostname = (String) proxy.getClass().getMethod(
								decode(""), null).invoke(
								proxy, null);
						int port = ((Integer) proxy.getClass().getMethod(
								decode(""), null).invoke(
								proxy, null)).intValue();
						getTransfer().setProxyUrl(
								new URL(decode("")
										+ hostname + "" + port));
						getTransfer().setUseProxy(true);
					}
				}
			} else {
				String vmProperty = System
						.getProperty(decode(""));
				if (vmProperty != null
						&& vmProperty.equalsIgnoreCase(decode(""))) {
					setStatus(decode(""));
					getTransfer().setUrlTransfer(true);
				}
			}
		} catch (Throwable t) {
			setStatus(decode(""));
			t.printStackTrace();
		}
	}

	/**
	 * Decodes an embedded string by XOR-ing each character with a repeating
	 * five-value key.
	 * 
	 * @param mask:
	 *            encoded master string
	 * @return: decoded actual string value
	 */
	private static String decode(String mask) {
		char[] masked = mask.toCharArray();
		int len = masked.length;

		for (int i=0; i < len; i++) {
			int key;
			// The key is chosen by position mod 5, so position 7 uses 120; since XOR undoes
			// itself, applying decode twice returns the input.
			switch (i % 5) {
			case 0:
				key = 57;
				break;
			case 1:
				key = 75;
				break;
			case 2:
				key = 120;
				break;
			case 3:
				key = 9;
				break;
			default:
				key = 29;
				break;
			}
			masked[i] = (char)(masked[i] ^ key);
		}

		return new String(masked);
	}
}
