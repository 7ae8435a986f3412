/*
 * Gathers local files and named form values, checks them against count and size limits, estimates
 * the size of the multipart body, then hands the request to a transport that posts it to an upload
 * URL. Values come from a JavaScript object, which is read member by member into a map from name
 * to a list of values; files come from a path array. execute runs the steps in order: add files,
 * read the JavaScript entries, read cookies, validate, then transfer. In zip mode the files are
 * packed into one archive in a temporary directory, and its measured length feeds the estimate.
 * Mime types and the date format are static, so every instance shares them.
 */
package quadazo.transfer.archive;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import netscape.javascript.JSObject;
import netscape.security.PrivilegeManager;

import quadazo.transfer.resources.CompletionDialogs;
import quadazo.transfer.resources.ResourceLoader;

/**
 * Collects local files and form entries read from a JavaScript object and
 * posts them to a URL, either as separate files or packed into one ZIP
 * archive.
 */
public class FileArchiver extends TransferTask implements Runnable {

	/**
	 * Extension-to-type table, filled once in the static block; getMimeType looks up the
	 * lower-cased extension here.
	 */
	private static Hashtable mimeTypes;
	private static String defaultMimeType;
	private URL postUrl;
	private String randomName = decodeString2("");
	/**
	 * Byte count from the last successful validateTransfer; it stays 0 until then and reset sets
	 * it back to 0.
	 */
	private long totalSize;

	/**
	 * Each name maps to a Vector of its values in the order they were added, so repeated names
	 * keep every value.
	 */
	private Hashtable entriesByKey = null;
	private final String entryPrefix = decodeString2("");
	private final String entrySuffix = decodeString2("");
	private final String lineSeparator = decodeString2("");
	private Vector fileList;

	private boolean includeDates;
	/**
	 * Limits use -1 to mean no limit; the setters reject anything below -1.
	 */
	private int maxFiles;
	private int minFiles;
	private static SimpleDateFormat dateFormat = null;
	private long maxFileSize;
	private long maxArchiveSize;
	private String[] filePaths;
	private Object dataKey;
	private String dataName;
	private boolean warned = false;

	private boolean sequential = false;

	private boolean zipMode = false;
	private String zipFileName = decodeString2("");

	/**
	 * Static int that is never assigned here, so it keeps its default 0; processJsEntry copies it
	 * into guard to choose how its type checks exit.
	 */
	static int loopGuard;

	static {
		initMimeTypes();

		// The format is static and shared by every instance, and it is used when the plain-file
		// estimate adds date headers.
		dateFormat = (SimpleDateFormat) DateFormat.getDateInstance();
		dateFormat.setTimeZone(TimeZone.getTimeZone(decodeString2("")));
		dateFormat.applyPattern(decodeString2(""));
	}

	/**
	 * Every limit starts at -1, so nothing is restricted until a setter is called. The random name
	 * is built once for each instance and is kept by reset.
	 */
	public FileArchiver() {
		maxFiles = -1;
		minFiles = -1;
		maxFileSize = -1;
		maxArchiveSize = -1;
		totalSize = 0;
		includeDates = true;
		fileList = new Vector();
		entriesByKey = new Hashtable();
		postUrl = null;

		randomName = new StringBuffer(decodeString2("")).append(generateRandomName()).toString();

		referrer = null;
	}

	/**
	 * Only files that exist, are not directories and can be read are appended; each rejected file
	 * is logged. Paths are not checked for duplicates, so one path given twice is added and
	 * counted twice.
	 */
	private void addFile(File file) {

		if (legacyMode) {

		} else {
			PrivilegeManager.enablePrivilege(decodeString2(""));
		}

		if (file == null || file.exists() == false || file.isDirectory()) {
			log(new StringBuffer(decodeString2("")).append(file).toString());
		} else {
			if (file.canRead() == false) {
				log(new StringBuffer(decodeString2("")).append(file).toString());
				return;
			}

			getFiles().addElement(file);
			log(new StringBuffer(decodeString2("")).append(file.toString()).append(decodeString2("")).toString());
		}
	}

	/**
	 * A null value becomes an empty string, so the entry is still sent; a null name is logged and
	 * dropped. A name seen before gets the new value appended to its list, not replaced.
	 */
	private void addEntry(String name, String value) {
		if (value == null) {
			value = "";
		}

		if (name == null) {
			log(decodeString2(""));
			return;
		}

		Vector values;

		if (entriesByKey.containsKey(name)) {
			values = (Vector) entriesByKey.get(name);

		} else {
			values = new Vector();
			entriesByKey.put(name, values);
		}

		values.addElement(value);

		log(new StringBuffer(decodeString2("")).append(name).append(decodeString2("")).append(value).toString());

	}

	/**
	 * Computes the size of the zip part from the real compressed length, so the archive is written
	 * in full just to be measured. An exception while writing is logged, not thrown, and the
	 * estimate still goes on.
	 */
	private long estimateZipSize(int randomNameLength, int postUrlLength, int hdrClength1, int hdrOlength, int hdrClength2) {

		// Builds the archive once to measure its size, then deletes it.

		ZipOutputStream zipFos = null;

		try {
			if (legacyMode) {

			} else {
				PrivilegeManager.enablePrivilege(decodeString2(""));
			}

			// The archive path is a system property joined to zipFileName; setZipFileName allows
			// only names without separators, so the file stays in that directory.
			zipFos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(new File(new StringBuffer(String.valueOf(System.getProperty(decodeString2("")))).append(zipFileName).toString()))));
			zipFos.setLevel(Deflater.BEST_COMPRESSION);

			Enumeration ef = getFiles().elements();
			byte[] buff = new byte[getBufferSize()];

			while (ef.hasMoreElements()) {
				File file = (File) ef.nextElement();
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					// Each entry is named by the full file path and stamped with its modification
					// time.
					ZipEntry ze = new ZipEntry(file.toString());
					ze.setTime(file.lastModified());
					zipFos.putNextEntry(ze);

					int read = 0;
					while (read != -1) {
						while ((read = fis.read(buff)) != -1) {
							zipFos.write(buff, 0, read);
						}
					}

					fis.close();
					zipFos.closeEntry();
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (Exception ex) {
						}
					}
				}
			}

			// The stream must be closed before resultFile.length() is read below, or buffered and
			// deflated data would not yet be in the file.
			zipFos.flush();
			zipFos.close();

		} catch (Exception ex) {
			log(ex.getMessage());
		} finally {
			if (zipFos != null) {
				try {
					zipFos.close();
				} catch (Exception ex) {
				}
			}
		}

		if (!legacyMode) {
			PrivilegeManager.enablePrivilege(decodeString2(""));
			PrivilegeManager.enablePrivilege(decodeString2(""));
		}

		// File.length gives 0 for a missing file, so if writing failed the estimate counts only
		// the headers.
		File resultFile = new File(new StringBuffer(String.valueOf(System.getProperty(decodeString2("")))).append(zipFileName).toString());

		// The zip body is always one part, so the part number is fixed at 1; no date header is
		// added here, unlike estimatePlainSize.
		long estSize = (hdrClength2 + randomNameLength + hdrOlength + postUrlLength) + (decodeString2("").length() + String.valueOf(1).length() + decodeString2("").length());

		try {
			// The name is measured in bytes of the chosen charset, not in chars, so multi-byte
			// characters count fully; if the charset is unsupported, this term is left out.
			estSize += (zipFileName.getBytes(legacyMode ? decodeString2("") : decodeString2("")).length + 1 + hdrOlength + hdrClength1);
		} catch (UnsupportedEncodingException ex) {
			log(decodeString2(""));
		}

		estSize += (getMimeType(zipFileName).length() + hdrOlength) + hdrOlength + (resultFile.length() + hdrOlength);

		// The measuring archive is deleted at once, so each estimate writes it again from scratch.
		resultFile.delete();

		log(new StringBuffer(decodeString2("")).append(estSize).toString());
		return estSize;
	}

	/**
	 * Adds one multipart section for each file. The part number starts at 1 and goes up by one per
	 * file, so its digit count grows: parts 1 to 9 add one char each, part 10 adds two.
	 */
	private long estimatePlainSize(int randomNameLength, int postUrlLength, int hdrClength1, int hdrOlength, int hdrClength2) {
		long size = 0;

		Enumeration ef = getFiles().elements();
		int bodyPartNum = 1;

		if (legacyMode) {

		} else {
			PrivilegeManager.enablePrivilege(decodeString2(""));
		}
		while (ef.hasMoreElements()) {
			File file = (File) ef.nextElement();

			long estSize = size + (hdrClength2 + randomNameLength + hdrOlength + postUrlLength) + (decodeString2("").length() + String.valueOf(bodyPartNum).length() + decodeString2("").length());

			try {
				estSize += file.toString().getBytes(legacyMode ? decodeString2("") : decodeString2("")).length + 1 + hdrOlength + hdrClength1;
			} catch (UnsupportedEncodingException ex) {
				log(decodeString2(""));
			}

			String mimeType = getMimeType(file.toString());
			estSize += mimeType.length() + hdrOlength;

			if (isIncludeDates()) {

				String date = dateFormat.format(new Date(file.lastModified()));
				estSize = estSize + getDateHeader().length() + date.length() + hdrOlength;
			}

			// A file body counts in full, framed by hdrOlength on each side: a 1000-byte file adds
			// hdrOlength + 1000 + hdrOlength.
			estSize = estSize + hdrOlength + (file.length() + hdrOlength);
			// size carries the running total, because each estSize starts from the size of the
			// files before it.
			size = estSize;

			bodyPartNum++;
		}

		return size;
	}

	/**
	 * Same formula as one step of estimatePlainSize, for a single path with part number 1. The
	 * path is not checked, so a missing file counts 0 body bytes (File.length gives 0).
	 */
	private long estimateSingleFileSize(String path, int randomNameLength, int postUrlLength, int hdrClength1, int hdrOlength, int hdrClength2) {
		if (legacyMode) {

		} else {
			PrivilegeManager.enablePrivilege(decodeString2(""));
		}

		int bodyPartNum = 1;
		long estSize = (hdrClength2 + randomNameLength + hdrOlength + postUrlLength) + (decodeString2("").length() + String.valueOf(bodyPartNum).length() + decodeString2("").length());

		File file = new File(path);

		try {
			estSize = estSize + file.toString().getBytes(legacyMode ? decodeString2("") : decodeString2("")).length + 1 + hdrOlength + hdrClength1;
		} catch (UnsupportedEncodingException e) {
			log(decodeString2(""));
		}

		estSize = estSize + getMimeType(file.toString()).length() + hdrOlength;

		if (isIncludeDates()) {

			String date = dateFormat.format(new Date(file.lastModified()));
			estSize += getDateHeader().length() + date.length() + hdrOlength;
		}

		return estSize + hdrOlength + (file.length() + hdrOlength);
	}

	/**
	 * Each name/value pair from flattenEntries is its own part: boundary overhead, the name length
	 * plus 1, two hdrOlength, the value length and one more hdrOlength. Lengths are counted in
	 * chars, not encoded bytes.
	 */
	private long estimateEntryListSize(int randomNameLength, int postUrlLength, int hdrClength1, int hdrOlength, int hdrClength2) {
		long size = 0;
		Vector keyVector = flattenEntries();
		Enumeration ef = keyVector.elements();

		while (ef.hasMoreElements()) {

			String[] values = (String[]) ef.nextElement();

			size = size + (hdrClength2 + randomNameLength + hdrOlength + postUrlLength) + values[0].length() + 1 + 2 * hdrOlength + values[1].length() + hdrOlength;
		}

		return size;
	}

	/**
	 * Size of a request holding the form entries plus one file; other classes in the package reach
	 * it through estimateSize.
	 */
	private long estimateSingleSize(String path) {
		int randomNameLength = getRandomName().length();
		int postUrlLength = decodeString2("").length();
		int hdrClength1 = decodeString2("").length();
		int hdrOlength = decodeString2("").length();
		int hdrClength2 = decodeString2("").length();

		// The last term is the closing boundary, added once for the whole body.
		return estimateEntryListSize(randomNameLength, postUrlLength, hdrClength1, hdrOlength, hdrClength2) + estimateSingleFileSize(path, randomNameLength, postUrlLength, hdrClength1, hdrOlength, hdrClength2) + (2 * hdrClength2 + randomNameLength + hdrOlength);
	}

	/**
	 * Total is the form entries, then either the zip part or every plain file part, then one
	 * closing boundary. In zip mode this writes and deletes the archive as a side effect.
	 */
	private long estimateTotalSize() {
		long size = 0;
		int randomNameLength = getRandomName().length();
		int postUrlLength = decodeString2("").length();
		int hdrClength1 = decodeString2("").length();
		int hdrOlength = decodeString2("").length();
		int hdrClength2 = decodeString2("").length();

		size += estimateEntryListSize(randomNameLength, postUrlLength, hdrClength1, hdrOlength, hdrClength2);

		if (zipMode) {
			size += estimateZipSize(randomNameLength, postUrlLength, hdrClength1, hdrOlength, hdrClength2);
		} else {
			size += estimatePlainSize(randomNameLength, postUrlLength, hdrClength1, hdrOlength, hdrClength2);
		}

		size = size + (2 * hdrClength2 + randomNameLength + hdrOlength);

		return size;
	}

	/**
	 * Turns '+' into a space and %XX into the char with that hex value, e.g. "a+b%41" gives "a
	 * bA". Output is never longer than input, so a char array of the input length is enough, and p
	 * counts the chars used.
	 */
	private String urlDecode(String encoded) {
		if (encoded == null) {
			return null;
		}

		char[] charArray = new char[encoded.length()];
		int p = 0;
		char ch;

		for (int i = 0; i < encoded.length(); i++) {
			ch = encoded.charAt(i);

			if (ch == '+') {
				charArray[p++] = ' ';

			} else if (ch == '%') {
				try {
					// p is raised before the parse; on failure the catch writes '%' into that
					// slot, so "%zz" keeps '%' and then copies 'z','z' as plain chars. A '%' near
					// the end makes substring throw and is handled the same way.
					charArray[p++] = (char) Integer.parseInt(encoded.substring(i + 1, i + 3), 16);
					i += 2;
				} catch (NumberFormatException | IndexOutOfBoundsException ex) {
					charArray[p - 1] = ch;
				}

			} else {
				charArray[p++] = ch;
			}
		}

		return String.valueOf(charArray, 0, p);
	}

	/**
	 * Uses only the text after the last dot, lower-cased, so "a.TAR.GZ" looks up "gz". No dot, a
	 * null name or an extension not in the table gives the default type.
	 */
	public static String getMimeType(String fileName) {
		int dot;

		if (fileName != null && (dot = fileName.lastIndexOf('.')) != -1) {
			String mimeType = (String) mimeTypes.get(fileName.substring(dot + 1).toLowerCase());
			return mimeType == null ? getDefaultMimeType() : mimeType;
		}

		return getDefaultMimeType();
	}

	private static void initMimeTypes() {

		mimeTypes = new Hashtable();
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put("", decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));
		mimeTypes.put(decodeString2(""), decodeString2(""));

		defaultMimeType = decodeString2("");

	}

	/**
	 * The checks run in order from cheap to costly: URL, proxy, file count, per-file size, then
	 * the full estimate. So the zip archive is built only once the earlier checks pass. Each
	 * failure sets errorDescription for the dialog in execute.
	 */
	private boolean validateTransfer() {

		long size;

		if (getUploadUrl() == null) {
			errorDescription = ResourceLoader.getInstance(logId).getString(decodeString2(""));
			return false;
		}

		if (!validateProxy()) {
			return false;
		}

		if (!checkFileCount()) {
			return false;
		}
		if (!checkFileSizes()) {
			return false;
		}

		size = estimateTotalSize();

		// A maxArchiveSize of -1 skips the total-size limit; totalSize is stored only when every
		// check passes.
		if (getMaxArchiveSize() != -1 && getMaxArchiveSize() < size) {
			errorDescription = ResourceLoader.getInstance(logId).getString(decodeString2(""));
			return false;
		}
		totalSize = size;
		return true;
	}

	protected boolean isSecure() {

		if (super.isSecure() || (getUploadUrl() != null && getUploadUrl().getProtocol().equals(decodeString2("")))) {
			return true;
		}

		return false;
	}

	/**
	 * Clears what one transfer gathered (entries, files, paths, data selectors, total) but keeps
	 * the URL, the limits, the zip settings and the random name for the next run.
	 */
	public void reset() {
		entriesByKey = new Hashtable();

		fileList = new Vector();

		filePaths = null;
		dataName = null;
		dataKey = null;
		totalSize = 0;

		super.reset();
	}

	/**
	 * Stored as given and read only when execute calls addFilePaths; unlike most setters, this one
	 * does not require the task to be idle.
	 */
	public void setFilePaths(String[] paths) {
		filePaths = paths;
	}

	public void setDataName(String name) {
		// Changes are allowed only while idle, so a transfer in progress never has its data source
		// swapped; otherwise the call is only logged.
		if (isIdle()) {
			dataName = name;
		} else {
			log(decodeString2(""));
		}
	}

	public void setDataKey(Object key) {
		if (isIdle()) {
			dataKey = key;
		} else {
			log(decodeString2(""));
		}
	}

	public void setIncludeDates(boolean includeDates) {
		this.includeDates = includeDates;
	}

	public void setZipMode(boolean zipMode) {
		this.zipMode = zipMode;
	}

	/**
	 * A null name, or one holding '/', '\\', the platform separator, "." or "..", is ignored and
	 * the last name is kept. This matters because the name is joined straight onto a directory
	 * path.
	 */
	public void setZipFileName(String zipFileName) {
		if (zipFileName != null && isPlainFileName(zipFileName)) {
			this.zipFileName = zipFileName;
		}
	}

	private static boolean isPlainFileName(String name) {
		return name.indexOf('/') == -1 && name.indexOf('\\') == -1 && name.indexOf(File.separatorChar) == -1
				&& !name.equals(".") && !name.equals("..");
	}

	/**
	 * Values below -1 are logged and ignored; when not idle the call is ignored with no log at
	 * all.
	 */
	public void setMaxFiles(int maxFiles) {
		if (isIdle()) {
			if (maxFiles >= -1) {
				this.maxFiles = maxFiles;
			} else {
				log(decodeString2(""));
			}
		}
	}

	public void setMaxFileSize(long maxFileSize) {
		if (isIdle()) {
			if (maxFileSize >= -1) {
				this.maxFileSize = maxFileSize;
			} else {
				log(decodeString2(""));
			}
		}
	}

	public void setMaxArchiveSize(long maxArchiveSize) {
		if (isIdle()) {
			if (maxArchiveSize >= -1) {
				this.maxArchiveSize = maxArchiveSize;
			} else {
				log(decodeString2(""));
			}
		}
	}

	/**
	 * -1 turns off the minimum, because checkFileCount tests size < minFiles and a count is never
	 * below -1.
	 */
	public void setMinFiles(int minFiles) {
		if (isIdle()) {
			if (minFiles >= -1) {
				this.minFiles = minFiles;
			} else {
				log(decodeString2(""));
			}
		}
	}

	/**
	 * Returns false and keeps the old URL when busy or when given null; a URL set here stops
	 * loadFilesFromJs from reading one out of the JavaScript object.
	 */
	public boolean setUploadUrl(URL postUrl) {
		if (!isIdle()) {
			log(decodeString2(""));
			return false;
		} else if (postUrl == null) {
			log(decodeString2(""));
			return false;
		} else {
			this.postUrl = postUrl;

			log(new StringBuffer(decodeString2("")).append(postUrl.toString()).toString());
			return true;
		}
	}

	protected void execute() {

		if (legacyMode) {

		} else {
			PrivilegeManager.enablePrivilege(decodeString2(""));
		}

		// Nothing runs unless waitUntilDone returns true, so the files and entries are gathered
		// only at that point.
		if (waitUntilDone()) {

			addFilePaths();

			if (getJsObject() == null) {
				log(decodeString2(""));
			} else {

				loadFilesFromJs();

				// Cookies are read only when a JavaScript object is present, in the same branch as
				// the entries.
				parseCookies();
			}

			if (!validateTransfer()) {

				// On a failed check the task is failed, a dialog shows errorDescription, and reset
				// clears the gathered data so the next run starts empty.
				fail((String) null);

				CompletionDialogs.showMessage(ResourceLoader.getInstance(logId).getString(decodeString2("")), errorDescription, logId);

				reset();
				return;
			}

			// warned is an instance field, so the trial message appears at most once for each
			// instance.
			if (warned == false && ResourceLoader.getInstance(logId).isTrial()) {
				CompletionDialogs.showMessage(decodeString2(""), decodeString2(""), logId);
				warned = true;
			}

			AbstractFileTransfer transport = null;

			// Depending on two system properties, a secure target switches to URL-connection
			// transfer; otherwise the flag set before is kept.
			if ((System.getProperty(decodeString2(""))).startsWith(decodeString2(""))
					|| (System.getProperty(decodeString2(""))).startsWith(decodeString2(""))) {
				if (isSecure()) {
					setUrlTransfer(true);
				}
			}

			if (isUrlTransfer()) {
				transport = new UrlConnectionTransport(this);
			} else {
				transport = new SocketTransport(this);
			}

			// isActive is checked again before each stage, so a cancel or failure in one stage
			// stops the later ones. Sequential mode sends only transferAll; otherwise the order is
			// transfer, then the form entries, then transferAll.
			if (isActive()) {
				try {
					if (legacyMode) {

					} else {
						PrivilegeManager.enablePrivilege(decodeString2(""));
					}

					if (isSequential()) {
						if (isActive()) {
							transport.transferAll();
						}

					} else {
						transport.transfer();

						if (isActive()) {
							transport.sendFormEntries();

							if (isActive()) {
								transport.transferAll();
							}
						}
					}

				} catch (Exception ex) {
					// Any exception fails the task with its localized message, or a fixed text
					// when there is none; closeStream in finally runs on both paths.
					fail(new StringBuffer(decodeString2("")).append(ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : decodeString2("")).toString());

				} finally {
					transport.closeStream();
					transport = null;
				}
			}

		}
	}

	/**
	 * The null check sits in the loop test, so a missing path array adds nothing.
	 */
	private void addFilePaths() {
		for (int i = 0; filePaths != null && i < filePaths.length; i++) {
			addFile(new File(filePaths[i]));
		}

	}

	/**
	 * Reads the configuration object chosen by dataName, or by dataKey when dataName is null, and
	 * returns false if neither is set. It then may read the upload URL, reads the entry list
	 * length and hands each entry to processJsEntry. Any exception is logged and gives false.
	 */
	private boolean loadFilesFromJs() {

		try {
			if (legacyMode) {

			} else {
				PrivilegeManager.enablePrivilege(decodeString2(""));
			}
			JSObject jsEntries = (JSObject) getJsObject().getMember(decodeString2(""));
			JSObject jsConfiguration = null;

			if (dataName != null) {
				jsConfiguration = (JSObject) jsEntries.getMember(dataName);
			} else if (dataKey != null) {
				jsConfiguration = (JSObject) jsEntries.getMember(dataKey.toString());
			} else {
				return false;
			}

			if (getUploadUrl() == null) {
				String url = (String) jsConfiguration.getMember(decodeString2(""));

				if (url == null || url.equals(decodeString2(""))) {
					return false;
				}

				// An absolute URL is tried first; if it is malformed it is resolved against
				// baseUrl, and if that also fails the load returns false.
				try {
					postUrl = new URL(url);
				} catch (MalformedURLException mfe) {
					try {
						postUrl = new URL(baseUrl, url);
					} catch (MalformedURLException ex) {
						return false;
					}
				}
			}

			JSObject jsEntryList = (JSObject) jsConfiguration.getMember(decodeString2(""));

			Object length = jsEntryList.getMember(decodeString2(""));

			if (length == null) {
				log(decodeString2(""));
				return false;
			}

			// The length can come back as an Integer, a Double or a String. The Double case is cut
			// down by intValue, so 3.0 gives 3. Any other type is logged and leaves the length at
			// 0, so no entry is read.
			String lengthClass = length.getClass().getName();
			int jsEntryListLength = 0;

			if (lengthClass.equalsIgnoreCase(decodeString2(""))) {
				jsEntryListLength = ((Integer) length).intValue();

			} else if (lengthClass.equalsIgnoreCase(decodeString2(""))) {
				jsEntryListLength = ((Double) length).intValue();

			} else if (lengthClass.equalsIgnoreCase(decodeString2(""))) {
				jsEntryListLength = Integer.parseInt((String) length);

			} else {
				log(new StringBuffer(decodeString2("")).append(lengthClass).toString());
			}

			// The three key groups sort entry types: conditionKeys are single values sent only
			// when selected, stringKeys are always sent, and entryKeys hold lists of options.
			Vector conditionKeys = new Vector();
			conditionKeys.addElement(decodeString2(""));
			conditionKeys.addElement(decodeString2(""));

			Vector stringKeys = new Vector();
			stringKeys.addElement(decodeString2(""));
			stringKeys.addElement(decodeString2(""));
			stringKeys.addElement(decodeString2(""));
			stringKeys.addElement(decodeString2(""));
			stringKeys.addElement(decodeString2(""));
			stringKeys.addElement(decodeString2(""));
			stringKeys.addElement(decodeString2(""));

			Vector entryKeys = new Vector();
			entryKeys.addElement(decodeString2(""));
			entryKeys.addElement(decodeString2(""));

			// process each entry

			for (int i = 0; i < jsEntryListLength; i++) {
				processJsEntry((JSObject) jsEntryList.getMember(String.valueOf(i)), conditionKeys, stringKeys, entryKeys);
			}

			return true;

		} catch (Exception ex) {
			logError(decodeString2(""), ex);
		}

		return false;
	}

	/**
	 * Returns false for an entry with an empty or null name, or of the type that is rejected at
	 * once. A type in none of the three groups adds nothing but still returns true.
	 */
	private boolean processJsEntry(JSObject jsEntry, Vector conditionKeys, Vector stringKeys, Vector entryKeys) {

		int guard = loopGuard;

		try {
			String entryName = (String) jsEntry.getMember(decodeString2(""));

			if (entryName == null || entryName.length() == 0) {
				return false;
			}

			String entryType = (String) jsEntry.getMember(decodeString2(""));

			if (entryType.equals(decodeString2(""))) {
				log(decodeString2(""));
				return false;
			}

			JSObject jsEntryValueList = null;
			String entryValue;

			if (entryKeys.contains(entryType)) {
				jsEntryValueList = (JSObject) jsEntry.getMember(decodeString2(""));
				Object jsEntryValueListLength = jsEntryValueList.getMember(decodeString2(""));

				if (jsEntryValueListLength == null) {
					log(new StringBuffer(decodeString2("")).append(entryName).toString());
					return false;
				}

				String lengthClass = jsEntryValueListLength.getClass().getName();
				int length = 0;

				// With guard at 0, the first matching class check leaves the block; if none
				// matches, the class is logged and length stays 0, so no option is read.
				lengthParsed: {
					if (lengthClass.equalsIgnoreCase(decodeString2(""))) {
						length = ((Integer) jsEntryValueListLength).intValue();
						if (guard == 0) {
							break lengthParsed;
						}
					}
					if (lengthClass.equalsIgnoreCase(decodeString2(""))) {
						length = ((Double) jsEntryValueListLength).intValue();
						if (guard == 0) {
							break lengthParsed;
						}
					}
					if (lengthClass.equalsIgnoreCase(decodeString2(""))) {
						length = Integer.parseInt((String) jsEntryValueListLength);
						if (guard == 0) {
							break lengthParsed;
						}
					}
					log(new StringBuffer(decodeString2("")).append(lengthClass).toString());
				}

				// Each option is read by its index as a string key, and only options whose
				// selected flag is true add a value, so one name can collect many values.
				for (int i = 0; i < length; i++) {

					JSObject jsEntryValue = (JSObject) jsEntryValueList.getMember(String.valueOf(i));

					String selectedClass = jsEntryValue.getMember(decodeString2("")).getClass().getName();
					boolean selected = false;

					selectedParsed: {
						if (selectedClass.equalsIgnoreCase(decodeString2(""))) {
							selected = (((Boolean) jsEntryValue.getMember(decodeString2("")))).booleanValue();
							if (guard == 0) {
								break selectedParsed;
							}
						}
						if (selectedClass.equalsIgnoreCase(decodeString2(""))) {
							selected = Boolean.valueOf((String) jsEntryValue.getMember(decodeString2(""))).booleanValue();
							if (guard == 0) {
								break selectedParsed;
							}
						}
						log(new StringBuffer(decodeString2("")).append(selectedClass).toString());
					}

					if (selected == true) {
						entryValue = (String) jsEntryValue.getMember(decodeString2(""));

						// Values are URL-decoded only when verbose is set; otherwise they are
						// stored exactly as read.
						if (verbose) {
							entryValue = urlDecode(entryValue);
						}

						addEntry(entryName, entryValue);
					}
				}

			} else if (conditionKeys.contains(entryType)) {
				String selectedClass = jsEntry.getMember(decodeString2("")).getClass().getName();
				boolean selected = false;

				selectedParsed: {
					if (selectedClass.equalsIgnoreCase(decodeString2(""))) {
						selected = ((Boolean) jsEntry.getMember(decodeString2(""))).booleanValue();
						if (guard == 0) {
							break selectedParsed;
						}
					}
					if (selectedClass.equalsIgnoreCase(decodeString2(""))) {
						selected = Boolean.valueOf((String) jsEntry.getMember(decodeString2(""))).booleanValue();
						if (guard == 0) {
							break selectedParsed;
						}
					}
					log(new StringBuffer(decodeString2("")).append(selectedClass).toString());
				}

				if (selected == true) {
					entryValue = (String) jsEntry.getMember(decodeString2(""));

					if (verbose) {
						entryValue = urlDecode(entryValue);
					}

					addEntry(entryName, entryValue);
				}

			} else if (stringKeys.contains(entryType)) {
				entryValue = (String) jsEntry.getMember(decodeString2(""));

				if (verbose) {
					entryValue = urlDecode(entryValue);
				}

				addEntry(entryName, entryValue);
			}

			return true;

		} catch (Exception ex) {
			logError(decodeString2(""), ex);
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * Turns the map into [name, value] pairs, one for each value. The order of names follows
	 * Hashtable enumeration, which is not insertion order; the values of one name keep their
	 * order.
	 */
	protected Vector flattenEntries() {
		Enumeration keys = entriesByKey.keys();
		Vector list = new Vector();

		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			Enumeration values = ((Vector) entriesByKey.get(key)).elements();

			while (values.hasMoreElements()) {
				String[] sp = new String[2];
				sp[0] = key;
				sp[1] = (String) values.nextElement();

				list.addElement(sp);
			}
		}

		return list;
	}

	/**
	 * Returns true at once when there is no limit. Otherwise the first file longer than
	 * maxFileSize fails the check, so a 2048-byte file with a limit of 1024 is rejected.
	 */
	private boolean checkFileSizes() {

		long fileSize;
		long maxAllowed = getMaxFileSize();
		File file;

		if (maxAllowed == -1) {
			return true;
		}

		if (legacyMode) {

		} else {
			PrivilegeManager.enablePrivilege(decodeString2(""));
		}

		for (Enumeration fe = getFiles().elements(); fe.hasMoreElements();) {

			file = (File) fe.nextElement();

			if (file == null) {
				continue;
			}

			fileSize = file.length();

			if (fileSize > maxAllowed) {
				errorDescription = ResourceLoader.getInstance(logId).getString(decodeString2(""));
				return false;
			}
		}

		return true;
	}

	/**
	 * Files too few or too many fail the check; maxFiles of -1 turns off the upper limit and
	 * minFiles of -1 turns off the lower one.
	 */
	private boolean checkFileCount() {
		if ((getFiles().size() < getMinFiles()) || (getMaxFiles() != -1 && getFiles().size() > getMaxFiles())) {
			errorDescription = ResourceLoader.getInstance(logId).getString(decodeString2(""));
			return false;
		}

		return true;
	}

	/**
	 * Builds four runs of chars drawn from a 15-entry table, with a separator between runs. Each
	 * run length is nextBelow(10) + 1, raised to at least 5 when smaller.
	 */
	private static String generateRandomName() {
		BoundedRandom rand = new BoundedRandom();
		int part1Len = rand.nextBelow(10) + 1;

		if (part1Len < 5) {
			part1Len = 5;
		}

		int part2Len = rand.nextBelow(10) + 1;

		if (part2Len < 5) {
			part2Len = 5;
		}

		int part3Len = rand.nextBelow(10) + 1;

		if (part3Len < 5) {
			part3Len = 5;
		}

		int part4Len = rand.nextBelow(10) + 1;

		if (part4Len < 5) {
			part4Len = 5;
		}

		StringBuffer sb = new StringBuffer();
		String[] charset = { "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "" };

		for (int i = 0; i < part1Len; i++) {
			int r = rand.nextBelow(15);
			sb.append(charset[r]);
		}

		sb.append("");
		for (int i = 0; i < part2Len; i++) {
			int r = rand.nextBelow(15);
			sb.append(charset[r]);
		}

		sb.append("");
		for (int i = 0; i < part3Len; i++) {
			int r = rand.nextBelow(15);
			sb.append(charset[r]);
		}

		sb.append("");
		for (int i = 0; i < part4Len; i++) {
			int r = rand.nextBelow(15);
			sb.append(charset[r]);
		}

		return sb.toString();
	}

	protected String getRandomName() {
		return randomName;
	}

	public static String getDefaultMimeType() {
		return defaultMimeType;
	}

	public Vector getFiles() {
		return fileList;
	}

	public boolean isIncludeDates() {
		return includeDates;
	}

	/**
	 * Header text counted once for each file in the plain estimates when dates are included.
	 */
	protected String getDateHeader() {
		return decodeString2("");
	}

	public int getMaxFiles() {
		return maxFiles;
	}

	public long getMaxFileSize() {
		return maxFileSize;
	}

	public long getMaxArchiveSize() {
		return maxArchiveSize;
	}

	public int getMinFiles() {
		return minFiles;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public int getFileCount() {
		return getFiles().size();
	}

	public URL getUploadUrl() {
		return postUrl;
	}

	public boolean isSequential() {
		return sequential;
	}

	public void setSequential(boolean mode) {
		sequential = mode;
	}

	/**
	 * Static accessors taking an instance let other classes in the package read the zip settings
	 * and size estimates.
	 */
	static String getZipFileNameOf(FileArchiver obj) {
		return obj.zipFileName;
	}

	static SimpleDateFormat getDateFormat() {
		return dateFormat;
	}

	static boolean isZipMode(FileArchiver obj) {
		return obj.zipMode;
	}

	static long estimateSize(FileArchiver obj, String path) {
		return obj.estimateSingleSize(path);
	}

	// Reverses the XOR masking applied to the string constants.
	private static String decodeString2(String encoded) {
		// toCharArray gives a fresh array, so the XOR is done in place without changing the
		// argument; the mask repeats every five chars.
		final String sourceString = encoded;
		final char[] sourceChar = sourceString.toCharArray();
		final int length = sourceChar.length;
		for (int i = 0; i < length; ++i) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 60;
				break;
			case 1:
				mask = 81;
				break;
			case 2:
				mask = 100;
				break;
			case 3:
				mask = 56;
				break;
			default:
				mask = 88;
				break;
			}
			sourceChar[i] ^= mask;
		}
		return new String(sourceChar);
	}

}
