/*
 * Wraps a Swing JFileChooser behind the FileChooserDialog interface, building the chooser lazily
 * on first access and rebuilding it from the stored settings after dispose. The constructor
 * applies the system look and feel and any resource overrides to UIManager, then only records
 * title, language, selection flags and the log id that picks the ResourceLoader instance. Setters
 * both store their value in a field and push it into the chooser, so a rebuilt chooser gets the
 * same configuration. setVisible shows the dialog modally and reports the outcome to registered
 * ActionListeners. Selected directories can be expanded recursively into the file paths that the
 * current filter accepts.
 */
package quadazo.transfer.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import quadazo.transfer.resources.ExtensionFilter;
import quadazo.transfer.resources.ResourceLoader;

public class GisFileDialogFrameSwing implements FileChooserDialog {
	
	// UIManager keys that may be overridden from the resources
	private static final String[] uiKeys = {
		decodeString(""), 
			decodeString(""), 
			decodeString(""), 
			decodeString(""), 
			decodeString(""), 
			decodeString(""), 
			decodeString(""), 
			decodeString(""), 
			decodeString(""), 
			decodeString(""), 
			decodeString(""), 
			decodeString(""), 
			decodeString(""), 
			decodeString(""), 
			decodeString(""), 
			decodeString(""), 
			decodeString(""), 
			decodeString("")
	}; 
	
    /**
     * Created on demand by getChooser and cleared by dispose; access it through getChooser.
     */
    private JFileChooser chooser;
	
    /**
     * Raw list of ActionListener objects, notified in insertion order by fireActionPerformed.
     */
    private transient List listeners;
    /**
     * Decides which separator character setSelectedFilePath rewrites into File.separatorChar.
     */
    private boolean unixPaths;
    
    /**
     * Selects the ResourceLoader instance used for strings, the trial check and debug logging.
     */
    private Integer logId;
	
    private boolean directoriesSelectable;
    private boolean filesOnly;
    
    private Component parentComponent;
	
    
    /**
     * Description set by setFilterDescription and copied onto every ExtensionFilter that
     * setFileFilters builds, so call setFilterDescription first.
     */
    private String filterPattern;
    /**
     * True only while showDialog is blocking inside setVisible.
     */
    private boolean visible = false;
	
	
	
	/**
	 * createChooser retries construction this many times after the first failure, so at most 11
	 * attempts are made.
	 */
	private static final int MAX_ATTEMPTS = 10;
	
	protected String approveText = null;
	
	protected String languageCode;
	protected boolean multiSelect;
	protected String title;
	public GisFileDialogFrameSwing(String title, Integer logId, String languageCode) {
		this(title, false, false, logId, languageCode);
	}
	
	private synchronized JFileChooser getChooser() {
		if (chooser == null) {
			createChooser();
		}
		return chooser;
	}
	
	public GisFileDialogFrameSwing() {
		// A null language code makes parseLocale fall back to the default locale.
		this("", false, false, new Integer(0), null);
	}
	
	private void createChooser() {
		boolean passThrough = true; 
		boolean loop = true;
		boolean badGood = false;
		
		// Counts failed constructions; each failure waits 500 ms before the next try.
		int attempts = 0;
		
		ResourceLoader.getInstance(logId).debugLog(decodeString(""));
		
		// The first pass finds chooser null and switches to construction; the next pass builds it;
		// the pass after that configures it and ends the loop.
		while (loop) {
			if (!passThrough) {
				// creation may fail with a NullPointerException; retry a limited number of times
				try {
					chooser = new JFileChooser(); 
				} catch (java.lang.NullPointerException e) {
					if (attempts < MAX_ATTEMPTS) {
						attempts++;
						ResourceLoader.getInstance(logId).debugLog(decodeString("") + attempts);
						try {
							Thread.sleep(500);
						} catch (InterruptedException e2) {
						}
					} else {
						ResourceLoader.getInstance(logId).debugLog(decodeString("")); 
						// After 10 retries the eleventh NullPointerException is rethrown to the
						// caller of getChooser.
						throw e;
					}
				}
				// Set even after a failure; with chooser still null the next pass flips back to
				// construction.
				passThrough = true;
			} else {
				if (chooser != null) {
					Locale locale = parseLocale(languageCode);
					
					ResourceLoader.getInstance(logId).debugLog(decodeString("") + locale.getDisplayLanguage());
						chooser.setLocale(locale);
						
						chooser.resetChoosableFileFilters();
						// These setters call getChooser again; chooser is already assigned, so
						// they return it instead of recursing, and the synchronized lock is
						// reentrant.
						setMultiSelectionEnabled(multiSelect);
						chooser.setDialogTitle(title);
						setDirectoriesSelectable(directoriesSelectable);
						chooser.setApproveButtonText(approveText);
						
						setFilesOnly(filesOnly);
						 
						if (badGood || badGood || badGood) {
							passThrough = true;
							continue;
						} else { 
							loop = false;
							continue;
						}
				}
				passThrough = false;
			}
		}	
	}
	
	/**
	 * Matches the code case-insensitively against ISO language codes first, then ISO country
	 * codes; e.g. "DE" matches language "de" and gives Locale("de",""), "US" matches only a
	 * country and gives Locale("","US"), and null or an unmatched code gives the default locale.
	 */
	private Locale parseLocale(String code) {

		if (code != null) {
			String[] allCountries = Locale.getISOCountries(); 
			String[] allLanguages = Locale.getISOLanguages();
			
			boolean found = false;
			for (int i = 0; i < allLanguages.length; i++) {
				if (allLanguages[i].equalsIgnoreCase(code)) {
					code = allLanguages[i];
					found = true;
					break;
				}
			}
			if (found) {
				return new Locale(code, "");
			} else {
				for (int i = 0; i < allCountries.length; i++) {
					if (allCountries[i].equalsIgnoreCase(code)) {
						code = allCountries[i];
						found = true;
						break;
					}
				}
				if (found) {
					return new Locale("", code);
				}
			}
		}
		return Locale.getDefault();
		
	}
	
	public GisFileDialogFrameSwing(String title, boolean multiSelect, boolean directoriesSelectable, Integer logId, String languageCode) {
		// Must be set before loadApproveText, which looks up its ResourceLoader by this id.
		this.logId = logId; 
		loadApproveText();
		
		
		try {
			// A failure to set the look and feel is ignored and the current one stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}
		
		for (int i = 0; i < uiKeys.length; i++) {
			// UIManager is global, so these overrides affect every Swing component created
			// afterwards, not only this chooser.
			if (ResourceLoader.getInstance(logId).getString(uiKeys[i]) != null) {
				UIManager.put(uiKeys[i], ResourceLoader.getInstance(logId).getString(uiKeys[i]));
			}
		}
		
		this.languageCode = languageCode;
		this.multiSelect = multiSelect;
		this.title = title;
		this.directoriesSelectable = directoriesSelectable;
		this.listeners = new ArrayList();
		
		filesOnly = false;
		
		this.unixPaths = File.separator.equals("");
	}
	
	protected void loadApproveText() {
		
		approveText = ResourceLoader.getInstance(logId).getString(decodeString("")); 
		
	}
	
	/**
	 * Selection mode comes from both flags: directoriesSelectable with filesOnly gives
	 * DIRECTORIES_ONLY, directoriesSelectable alone gives FILES_AND_DIRECTORIES, otherwise
	 * FILES_ONLY.
	 */
	public void setDirectoriesSelectable(boolean directoriesSelectable) {
		this.directoriesSelectable = directoriesSelectable;
		if (directoriesSelectable) {
			if (filesOnly) {
				getChooser().setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
			} else {
				getChooser().setFileSelectionMode(javax.swing.JFileChooser.FILES_AND_DIRECTORIES);
			}
		} else {
			getChooser().setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
		}
	}
	
	public void setCurrentDirectory(String newCurrentDirectory) {
		getChooser().setCurrentDirectory(new File(newCurrentDirectory));
	}
	
	public void setSelectedFilePath(String path) {
		// An empty path clears the selection; a null path throws NullPointerException.
		if (path.equals("")) {
			getChooser().setSelectedFile(null);
		} else {
			String mPath = null;
			if (!unixPaths) {
				mPath = path.replace('\\', File.separatorChar);
			} else {
				mPath = path.replace('/', File.separatorChar);
			}
			// Only one trailing separator is removed, e.g. "dir/sub/" becomes "dir/sub".
			if (mPath.endsWith(File.separator)) {
				mPath = mPath.substring(0, mPath.length() - 1);
			}
			getChooser().setSelectedFile(new File(mPath));
		}
	}
	
	public void setFilesOnly(boolean filesOnly) {
		this.filesOnly = filesOnly;
		
		// When filesOnly is true but directories are not selectable, the current mode is left
		// unchanged.
		if (this.filesOnly) {
			if (directoriesSelectable) {
				getChooser().setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
			}
		} else {
			if (directoriesSelectable) {
				getChooser().setFileSelectionMode(javax.swing.JFileChooser.FILES_AND_DIRECTORIES);
			} else {
				getChooser().setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
			}
		}
	}
	public void setFileIcons(Hashtable icons) {}
	
	public void setFilterDescription(String description) {
		if (description != null && description.length() == 0) {
			description = null;
		}
		
		filterPattern = description;
		
		// Updates filters already added, so a new description also reaches filters built before
		// this call.
		FileFilter[] filters = getChooser().getChoosableFileFilters();
		for (int i = 0; i < filters.length; i++) {
			if (filters[i] instanceof ExtensionFilter) {
				ExtensionFilter ext = (ExtensionFilter) filters[i];
				ext.setDescription(description);
			}
		}
	} 
	
	/**
	 * Each element is cast to String; a null or empty Vector leaves the chooser's filters
	 * untouched.
	 */
	public void setFileFilters(Vector filters) {
		boolean loop = true; 
		boolean bogus2 = false;
		
		
		if (filters != null && !filters.isEmpty()) {
			
		    String filter = null;
			String fileDescription = null;
			List filterExtensions = null;
			
			ExtensionFilter fileFilter = null;
			
			if (filters.isEmpty()) {
			} else {
				// Existing filters are dropped before the new ones are added.
				getChooser().resetChoosableFileFilters();
			
				int i = 0;
				while (loop) {
					if (i < filters.size()) {
						
						if (true) {
							filter = (String) filters.elementAt(i);
							filterExtensions = new ArrayList();
							fileDescription = filter.substring(0, filter.indexOf("")).trim();
							StringTokenizer extensions = new StringTokenizer(filter.substring(filter.indexOf("")), decodeString(""));
							boolean pt2 = true;  
							
							boolean one = true;
							
							// Alternates between checking for a token and consuming it, so every
							// remaining token is appended to filterExtensions in order.
							while (one) {
								if (pt2) {
									if (extensions.hasMoreTokens()) {
										pt2 = false;
										continue;
									} else {
										one = false;
										continue;
									}
								} else {
									filterExtensions.add(extensions.nextToken());
									pt2 = true;
									continue;
								}
							}
						}
							fileFilter = new ExtensionFilter(filterExtensions, fileDescription);
							// Filters accept directories so the user can still navigate through
							// folders.
							fileFilter.setAcceptsDirectories(true);
						
							fileFilter.setDescription(filterPattern);
						
							getChooser().addChoosableFileFilter(fileFilter);
							i++;
							continue;
						
						} 
					else {
						loop = false;
						
						if (bogus2) {
							continue;
						}
					}
						
					// Once all filters are added, the accept-all filter is removed and disabled,
					// and the last filter built becomes the active one.
					getChooser().removeChoosableFileFilter(getChooser().getAcceptAllFileFilter());
					try {
						getChooser().setAcceptAllFileFilterUsed(false);
						if (bogus2) {
							continue;
						}
					} catch(Exception i2) {
					}
					
					getChooser().setFileFilter(fileFilter);
					return;
				}
			}
			
			getChooser().resetChoosableFileFilters();
			
			
		}
	}
	
	public void setMultiSelectionEnabled(boolean multiSelect) {
		this.multiSelect = multiSelect;
		getChooser().setMultiSelectionEnabled(this.multiSelect);
	}
	
	public void setTitle(String newTitle) {
		// Trial mode prefixes the title with a resource string.
		if (ResourceLoader.getInstance(logId).isTrial()) {
			newTitle = decodeString("") + newTitle;
		}
		
		this.title = newTitle;
		getChooser().setDialogTitle (title);	
	}
	
	public void setVisible(boolean newVisible) {
		if (newVisible) {
			visible = true;
			
			// showDialog blocks until the dialog closes, so visible is true only for that
			// duration; setVisible(false) does nothing.
			int result = getChooser().showDialog(parentComponent, approveText);
			
			visible = false; 
			
			if (result == JFileChooser.APPROVE_OPTION) {
				// Approval and any other result (cancel or error) fire events that differ only in
				// their action command.
				fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, decodeString("")));
			} else {
				fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, decodeString("")));
			}
		}
	}
	
	public String getDirectory() {
		return getChooser().getCurrentDirectory().getAbsolutePath();
	}
	
	public void setCursor(Cursor cursor) {
	}
	public boolean isShowing() {
		return visible;
	}
	
	public void toFront() {
		getChooser().transferFocus();
	}
	
	public void addActionListener(ActionListener actionlistener) {
		listeners.add(actionlistener);
		
		
	}
	
	/**
	 * Plain files are kept; other entries are expanded via collectFilePaths when directories are
	 * selectable and dropped otherwise; e.g. a.txt plus a folder with 3 accepted files gives
	 * capacity 2, then 5 after expansion, and a 4-entry result.
	 */
	public String[] getSelectedFilePaths() {
		File[] selectedFiles = getChooser().getSelectedFiles();
		
		String[] filePaths = new String[selectedFiles.length];
		int pathCount = 0;
		
		for (int i = 0; i < selectedFiles.length; i++) {
			if (selectedFiles[i].isFile()) {
				filePaths[pathCount++] = selectedFiles[i].getAbsolutePath();
			} else if (directoriesSelectable) {
				String[] directoryFilePaths = collectFilePaths(selectedFiles[i]);
				if (directoryFilePaths != null && directoryFilePaths.length > 0) {
					// The new array is sized from the old capacity plus the new paths, so capacity
					// always stays at least pathCount.
					String[] temp = new String[directoryFilePaths.length + filePaths.length];
					System.arraycopy(filePaths, 0, temp, 0, pathCount);
					System.arraycopy(directoryFilePaths, 0, temp, pathCount, directoryFilePaths.length);
					pathCount += directoryFilePaths.length;
					filePaths = temp;
				}
			}
		}
		
		// Trims the buffer to the exact number of collected paths.
		String[] selectedFilePaths = new String[pathCount];
		if (pathCount > 0) {
			System.arraycopy(filePaths, 0, selectedFilePaths, 0, pathCount);
		}
		
		return selectedFilePaths; 
		
	}
	
	public void removeActionListener(ActionListener actionlistener) {
		this.listeners.remove(actionlistener);
	}
	
	public void setResizable(boolean resizable) {
	// no-op
	}
	
	public void setModal(boolean modal) {
	// no-op
	}
	
	public void dispose() {
		// getChooser builds a chooser here if none exists; the next access after this rebuilds it
		// from the stored fields.
		this.getChooser().setVisible(false);
		chooser = null;
	}
	
	/**
	 * Returns null when listFiles yields null, such as for a non-directory; subdirectories are
	 * always descended into, while files are kept only if the chooser's current filter accepts
	 * them.
	 */
	public String[] collectFilePaths(File directory) {
		File[] children = directory.listFiles();
		
		if (children == null) {
			return null;
		}
		
		String[] filePaths = new String[children.length]; 
		File child;
		int pathCount = 0;
		
		for (int i = 0; i < children.length; i++) {
			child = children[i];
			if (child.isFile()) {
				if (accepts(child)) {
					filePaths[pathCount++] = child.getAbsolutePath();
				}
			} else {
				// Recursion depth grows with the folder nesting depth.
				String[] directoryFilePaths = collectFilePaths(child);
				
				if (directoryFilePaths != null) {
					String[] temp = new String[directoryFilePaths.length + filePaths.length];
					System.arraycopy(filePaths, 0, temp, 0, pathCount);
					System.arraycopy(directoryFilePaths, 0, temp, pathCount, directoryFilePaths.length);
					pathCount += directoryFilePaths.length;
					filePaths = temp;
				}
			}
		}
		
		String[] pathAry = new String[pathCount];
		if (pathCount > 0) {
			System.arraycopy(filePaths, 0, pathAry, 0, pathCount);
		}
		
		return pathAry;
	}
	
	private boolean accepts(File file) {
		// Applies the chooser's currently selected file filter.
		return getChooser().accept(file);
	}
	
	public void setIconImage(Image icon) {
	// no-op
	}
	
	public void setParent(Component parent) {
		this.parentComponent = parent;
	}
	
	protected void fireActionPerformed(ActionEvent event) {
		// Listeners run synchronously on the calling thread; one that throws stops the rest from
		// being notified.
		for (int i = 0; i < listeners.size(); i++) {
			((ActionListener) listeners.get(i)).actionPerformed(event);
		}
	}
	
	public String getSelectedFilePath() {
		String selectedFilePath= null;
		
		File selectedFile = getChooser().getSelectedFile();
		
		// Null when nothing is selected.
		if (selectedFile != null)
			selectedFilePath = selectedFile.getAbsolutePath();
		
	    return selectedFilePath;
	}
	
	public void setSelectedFiles(File[] selectedFiles) {
		getChooser().setSelectedFiles(selectedFiles);
	}

    /**
     * decodes the given string and returns a decoded version of it.
     * @param s string to be decoded
     * @return decoded version of the string.
     */
    private static String decodeString(final String s) {
        final char[] chars = s.toCharArray();
        final int len = chars.length;
        for (int i = 0; i < len; i++) {
            // Each character is XORed with a value picked by its position modulo 5; XOR is its own
            // inverse, so the same routine reverses itself.
            chars[i] ^= (i % 5 == 0 ? 103 : i % 5 == 1 ? 14 : i % 5 == 2 ? 126 : i % 5 == 3 ? 96 : 96);
        }
        return new String(chars);
    }

}
