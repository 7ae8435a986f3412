/*
 * Matches file names by case-insensitive suffix against its list of extensions; directories pass
 * only after setAcceptsDirectories(true).
 */
package quadazo.transfer.resources;

import java.io.File;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that accepts the files whose names end in one of its
 * extensions ("*.txt", ".txt" or "txt"; "*" or "*.*" accept every file).
 */
public class ExtensionFilter extends FileFilter {
	private List extensions;
	private String name;
	private String description;
	private boolean acceptsDirectories;

	public ExtensionFilter(List extensions, String name) {
		this.extensions = extensions;
		this.name = name;
	}

	public boolean accept(File file) {
		if (file.isDirectory())
			return acceptsDirectories;
		String fileName = file.getName().toLowerCase();
		for (int i = 0; i < extensions.size(); i++) {
			String extension = ((String) extensions.get(i)).trim().toLowerCase();
			// Once the star is stripped and a missing dot is added, *.TXT, .txt and txt all become
			// .txt and match Notes.TXT; an empty or .* pattern accepts every file at once.
			if (extension.startsWith("*"))
				extension = extension.substring(1);
			if (extension.length() == 0 || extension.equals(".*"))
				return true;
			if (fileName.endsWith(extension.startsWith(".") ? extension : "." + extension))
				return true;
		}
		return false;
	}

	public String getDescription() {
		// With no description set, the name given to the constructor is shown.
		return description != null ? description : name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setAcceptsDirectories(boolean acceptsDirectories) {
		this.acceptsDirectories = acceptsDirectories;
	}
}
