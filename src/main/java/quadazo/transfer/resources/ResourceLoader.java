/*
 * Keeps one loader per integer key, each holding a lookup table of strings and a cache of images
 * resolved through it. The table is built on first use from built-in entries and then overlaid
 * with properties read from a file next to the applet's code base, whose name comes from an applet
 * parameter. Images are found first as class resources of the given component and then by URL
 * against the code base, and MediaTracker waits until each has finished loading. initialize must
 * be called with the host applet before any string or image lookup, since both read the applet. It
 * also sets the trial flag from a digit check on a file fetched from the code base.
 */
package quadazo.transfer.resources;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class ResourceLoader {
    /**
     * Loaders shared per Integer key; filled by getInstance and emptied by release.
     */
    protected static Hashtable instances = new Hashtable();
    /**
     * Built lazily by getStrings; maps keys to text, including the resource paths that getImage
     * loads.
     */
    protected Hashtable strings;
    protected boolean debug;
    /**
     * Keyed by the same keys as strings, so getImage loads each key at most once when it succeeds.
     */
    protected Hashtable imageCache;
    /**
     * Starts true and is cleared only in initialize, once the fetched digits pass every check.
     */
    private boolean trial;
    /**
     * Set by initialize and cleared by release; gives the code base, parameters and applet context
     * for remote loading.
     */
    protected Applet applet;

    /**
     * Private, so loaders come only from getInstance.
     */
    private ResourceLoader() {
        debug = false;
        trial = true;
        applet = null;
    }

    /**
     * Every constraint field is written on each call, because the caller passes one constraints
     * object that is reused across components. The int weights widen to double.
     */
    public static void addToGrid(Container container, Component component, int gridx, int gridy, int gridwidth, int gridheight, int fill, Insets insets, int anchor, int weightx, int weighty, GridBagLayout gridbaglayout, GridBagConstraints gridbagconstraints) {
        gridbagconstraints.gridx = gridx;
        gridbagconstraints.gridy = gridy;
        gridbagconstraints.gridwidth = gridwidth;
        gridbagconstraints.gridheight = gridheight;
        gridbagconstraints.fill = fill;
        gridbagconstraints.insets = insets;
        gridbagconstraints.anchor = anchor;
        gridbagconstraints.weightx = weightx;
        gridbagconstraints.weighty = weighty;
        // GridBagLayout keeps its own copy of the constraints here, so the caller can reuse the
        // same object for the next component.
        gridbaglayout.setConstraints(component, gridbagconstraints);
        container.add(component);
    }

    /**
     * Checks the cache, then maps the key to a path through the strings table, loads the image,
     * waits for it and caches it. A second call with the same key returns the cached image without
     * reading the table.
     */
    public Image getImage(String key, Component component) {
        Image image = (Image) getImageCache().get(key);
        if (image != null)
            return image;
        String path = (String) getStrings().get(key);
        // An unknown key returns null and nothing is cached, so the lookup repeats on every call.
        if (path == null)
            return null;
        image = loadImage(path, component);
        image = waitForImage(image, component);
        // Only a non-null image is stored, so a failed load is tried again next time.
        if (image == null)
            return null;
        getImageCache().put(key, image);
        return image;
    }

    /**
     * Tries the path as a class resource first and falls back to the applet's code base. It
     * returns null if both fail.
     */
    private Image loadImage(String path, Component component) {
        Image image = null;
        debugLog(decodeString("") + path);
        try {
            Class componentClass = component.getClass();
            // A path without a leading slash resolves against the package of the component's
            // class.
            InputStream inputstream = componentClass.getResourceAsStream(path);
            byte data[];
            if (inputstream != null) {
                try {
                    data = inputstream.readAllBytes();
                } finally {
                    inputstream.close();
                }
                // createImage decodes lazily and returns an image object, so the URL fallback
                // below runs only when no resource stream was found.
                image = Toolkit.getDefaultToolkit().createImage(data);
            }
            if (image == null && applet != null) {
                // Turns Windows separators into URL ones, for example "img\a.gif" becomes
                // "img/a.gif".
                path = path.replace('\\', '/');
                URL url = new URL(applet.getCodeBase(), path);
                image = applet.getAppletContext().getImage(url);
            }
        } catch (Exception e) {
            // Failures are printed only in debug mode. The image found so far, possibly null, is
            // still returned.
            debugLog(decodeString("") + path);
        }
        return image;
    }

    protected Hashtable getImageCache() {
        if (imageCache == null)
            imageCache = new Hashtable();
        return imageCache;
    }

    /**
     * The table is built once. Because remote properties are loaded after the built-in entries and
     * put replaces values, a remote key overrides a built-in one.
     */
    protected Hashtable getStrings() {
        if (strings == null) {
            strings = new Hashtable();
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            strings.put(decodeString(""), decodeString(""));
            // Needs applet to be set, so initialize must come before the first string lookup.
            loadRemoteStrings();
        }
        return strings;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * The first request for a key creates the loader. Later requests return the same one until
     * release removes it.
     */
    public static ResourceLoader getInstance(Integer key) {
        if (instances.get(key) == null)
            instances.put(key, new ResourceLoader());
        return (ResourceLoader) instances.get(key);
    }

    /**
     * Returns null for an unknown key. The first call on a loader builds the whole table.
     */
    public String getString(String key) {
        return (String) getStrings().get(key);
    }

    public final boolean isTrial() {
        return trial;
    }

    /**
     * Uses the path directly and skips the strings table and the image cache, so every call loads
     * again.
     */
    public Image loadResourceImage(String path, Component component) {
        return waitForImage(loadImage(path, component), component);
    }

    /**
     * Returns false when the applet parameter is missing or anything fails while reading. Entries
     * are copied only after the whole file has parsed, so a failed read leaves the table as it
     * was.
     */
    private boolean loadRemoteStrings() {
        String name = applet.getParameter(decodeString(""));
        if (name == null)
            return false;
        try {
            // The file URL is the code base plus the parameter value placed between a fixed prefix
            // and suffix.
            URL url = new URL(applet.getCodeBase(), decodeString("") + name + decodeString(""));
            InputStream inputstream = url.openConnection().getInputStream();
            Properties properties = new Properties();
            try {
                properties.load(inputstream);
            } finally {
                // Closed in finally, so the stream is released even when parsing throws.
                inputstream.close();
            }
            for (Enumeration enumeration = properties.propertyNames(); enumeration.hasMoreElements();) {
                String key = (String) enumeration.nextElement();
                // put replaces any built-in value stored under the same key.
                strings.put(key, properties.get(key));
            }

        } catch (Exception e) {
            debugLog(decodeString("") + e);
            return false;
        }
        return true;
    }

    /**
     * Blocks until the image has finished loading or has failed, using ID 0 on a tracker made for
     * this one image. An interrupt or other exception ends the wait silently, and the same image
     * object is returned.
     */
    public static Image waitForImage(Image image, Component component) {
        MediaTracker mediatracker = new MediaTracker(component);
        mediatracker.addImage(image, 0);
        try {
            mediatracker.waitForID(0);
		} catch (Exception ignored) {			
		}
        if (image == null) 
			System.out.println(decodeString(""));
		return image;
    }

    public static void release(Integer key) {
        if (instances.get(key) != null) {
            ((ResourceLoader) instances.get(key)).applet = null;
            instances.remove(key);
        }
    }

    public void debugLog(String message) {
        if (isDebug())
            System.out.println(message);
    }

    /**
     * Prints both the message and the stack trace only when debug is on.
     */
    public void logError(String message, Exception exception) {
        if (isDebug()) {
            System.out.println(message);
            exception.printStackTrace();
        }
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    static boolean flag;
    
    /**
     * Stores the host applet, then reads a whole file from its code base into one string and
     * splits it into tokens. The first three tokens must each be five digits, and those fifteen
     * digits must satisfy ten checks. Any early return or exception leaves trial true.
     */
    public final void initialize(Applet hostApplet) {
        applet = hostApplet;

        BufferedInputStream bufferedinputstream = null;    
        try {
			byte buffer[] = new byte[1024];
			String s = "";
	        URL url = new URL(hostApplet.getCodeBase(), decodeString(""));
	        URLConnection urlconnection = url.openConnection();
	        // Disables caching so the file is fetched again each time.
	        urlconnection.setUseCaches(false);
	        urlconnection.setDoInput(true);
	        urlconnection.setDoOutput(false);
	        bufferedinputstream = new BufferedInputStream(urlconnection.getInputStream());

            for (int i; (i = bufferedinputstream.read(buffer)) != -1;) {
				s += new String(buffer, 0, i);

            }

			try {
				bufferedinputstream.close();
			} catch (Exception ignored) {}
			bufferedinputstream = null;      
            
            StringTokenizer st = new StringTokenizer(s, decodeString(""));
            
            // Fewer than three tokens keeps the trial flag. Tokens after the third are ignored.
            if (st.countTokens() < 3) {
				return;
            }
  
            // three five-digit groups fill digits[1..15]
            int digits[] = new int[16];
            // Index 0 stays unused. The digit at position p of group g goes to g*5+p, so the third
            // character of the second group lands at 1*5+3 = 8.
            int groupCount = 0;
			do {
				String token = st.nextToken();
                if (token.length() != 5) {
					return;
                }
				for (int digitOnt = 1; digitOnt <= 5; digitOnt++) {
					// A non-digit character throws NumberFormatException, which the catch below
					// logs.
					digits[groupCount * 5 + digitOnt] = Integer.parseInt(token.substring(digitOnt-1, digitOnt));
				}
				groupCount++;
			} while (groupCount < 3);
			// Ten of the fifteen digits must equal mod-10 expressions built from digits 4, 6, 8,
			// 11 and 15, which are not checked themselves.
			if ( ! ( (digits[1] == (digits[4] + digits[6] + 2) % 10) && 
					 (digits[2] == (digits[4] * digits[8] + digits[11] + 4) % 10) && 
					 (digits[3] == (digits[15] + digits[11] * digits[4] + 8) % 10) && 
					 (digits[5] == (3 * digits[4] + digits[8] + 29) % 10) && 
					 (digits[7] == (digits[8] * digits[11] + digits[4] + 2) % 10) && 
					 (digits[9] == (digits[4] + digits[6] + digits[8] + digits[11] + digits[15] + 7) % 10) && 
					 (digits[10] == (2 * digits[8] + 3 * digits[15] + 3) % 10) && 
					 (digits[12] == (digits[6] * digits[8] + digits[15] + 6) % 10) && 
					 (digits[13] == (digits[11] + 2 * digits[15] + 3 * digits[8] + 4 * digits[6] + 9) % 10) && 
					 (digits[14] == (digits[6] * digits[8] + digits[4] + 1) % 10)
				   ) ) {
				return;
			}
			// This is the only place where trial is cleared.
			trial = false;
			return;
		} catch (Exception exception) {
			logError(decodeString(""), exception);
        }	
		try {
			// After an exception the stream may be open or still null. Closing a null stream
			// throws, and that is swallowed here.
			bufferedinputstream.close();
		} catch (Exception ignored) {}
		bufferedinputstream = null;      
    }

	/**
	 * XORs each character with one of five constants, chosen by index modulo 5, so index 7 uses 7
	 * % 5 = 2, which is 114. Applying the function twice gives back the input.
	 */
	private static String decodeString(String s) {
		char ac[] = s.toCharArray();
		for(int i = 0, j = ac.length; i < j; i++) {
			char c = ac[i]; 
            switch (i % 5) {

            case 0: 
				c ^= 78;
				break;

			case 1: 
				c ^= 23;
				break;

			case 2: 
				c ^= 114;
				break;

			case 3: 
				c ^= 97;
				break;

			default:
				c ^= 111;
            }
			ac[i] = c;
        }
        return new String(ac);
    }
}
