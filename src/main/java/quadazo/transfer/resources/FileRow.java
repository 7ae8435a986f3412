package quadazo.transfer.resources;

import java.awt.Image;

/**
 * One row of a file table: the texts of its columns and its icon. The first
 * text, the file's path or address, is the row's key.
 */
public class FileRow {
	/**
	 * The array is kept as given, and getTexts returns the same array, so writes into it change
	 * the row.
	 */
	private String[] texts;
	private Image icon;

	public FileRow(String[] texts, Image icon) {
		this.texts = texts;
		this.icon = icon;
	}

	public String[] getTexts() {
		return texts;
	}

	public String getText(int column) {
		return texts[column];
	}

	public Image getIcon() {
		return icon;
	}

	public String getKey() {
		return texts[0];
	}
}
