/*
 * Shows FileRow objects as rows of text cells with an optional icon, in a scrollable AWT canvas,
 * and tracks a cursor row and a selection. Rows live in items. refreshVisibleRows copies the slice
 * starting at topIndex that fits the current height into visibleRows, which both paint and rowAt
 * read. So any change to items, topIndex, size or font must be followed by refreshVisibleRows and
 * usually updateScrollbar. Font metrics exist only after addNotify or setFont, and until then both
 * methods return early. Mouse and key handlers edit the selection, extend Shift ranges from
 * rangeStart and fire item or action events, while sortBy reorders items by a merge sort over an
 * index array.
 */
package quadazo.transfer.resources;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Registers itself as its own mouse and key listener, and getSelectedObjects returns the selected
 * FileRow objects for ItemSelectable callers.
 */
public class SelectableTable extends Canvas implements MouseListener,
		ItemSelectable, KeyListener {
	/**
	 * Rows in display order; add, remove, set and sort replace the array, but removeRows first
	 * nulls entries of the current one.
	 */
	private Object[] items;
	/**
	 * Rows now on screen, element 0 drawn at y 0.
	 */
	private Vector visibleRows;
	private Vector selection;
	/**
	 * Row with keyboard focus; keyboard moves start from its index, or from -1 when it is null or
	 * no longer in items.
	 */
	private FileRow cursor;
	private Scrollbar scrollbar;

	/**
	 * Anchor index of a Shift range, -1 when no range is active.
	 */
	private int rangeStart;
	/**
	 * Index of the first displayed row, also pushed into the scrollbar value.
	 */
	private int topIndex;
	/**
	 * Back buffer for painting, created lazily and replaced on resize.
	 */
	private Image offscreen;

	private int imageWidth;
	private int imageHeight;
	/**
	 * Offset from a row's top to the text baseline; it centres the text when the icon is taller
	 * than the font.
	 */
	private int textBaseline;
	private int imageGap;
	private int rowPadding;

	private boolean multiSelect;

	private transient Vector itemListeners;
	private transient Vector actionListeners;
	private transient Vector rowListeners;
	/**
	 * Per-column x and width, indexed like a row's text cells; column 0's width also decides
	 * whether the icon is drawn.
	 */
	private Rectangle[] columnBounds;

	private FontMetrics metrics;
	private int rowHeight;
	private int[] alignments;
	private Color selectionBackground;
	private Color selectionForeground;
	/**
	 * Set by addNotify; until then setRows and sortBy skip refreshing and repainting.
	 */
	private boolean ready;

	/**
	 * Column indices that compareItems tries in order; sortBy leaves exactly one.
	 */
	private Vector sortKeys = new Vector();
	/**
	 * Permutation of item indices that sort fills; resetOrder must size it to the current row
	 * count first.
	 */
	private int[] sortOrder;
	private boolean ascending = true;
	private int comparisonCount;

	private final DateFormat dateFormat = DateFormat.getDateTimeInstance(
			DateFormat.SHORT, DateFormat.SHORT);

	private int rowCount;
	/**
	 * One sample value per column; its runtime class decides how the column compares and whether
	 * paths get shortened.
	 */
	private Object[] data;

	/**
	 * Class caches filled on first use by the comparison and parsing code.
	 */
	static Class numberClass;
	static Class dateClass;
	static Class stringClass;
	static Class booleanClass;
	static Class doubleClass;
	
	// Decodes the obfuscated string constants.
	private static String mixChars(String os1)
        {
            // XORs each character with one of five constant masks, chosen by position mod 5; XOR
            // undoes itself, so a second pass restores the input.
            char ss[] = os1.toCharArray();
            for (int i = 0, j = ss.length; i < j; i++)
                ss[i] ^= i % 5 != 0 ? i % 5 == 1 ? 49 : i % 5 == 2 ? 120 : i % 5 == 3 ? 38 : 78 : 7;
    
            return new String(ss);
        }

	/**
	 * Turns a missing class into an Error so the class caches can be filled inside expressions
	 * without checked exceptions.
	 */
	private static Class lookupClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * data fixes the column types and the initial rowCount; the table starts with no rows, and sc
	 * is adjusted by updateScrollbar and read for page steps.
	 */
	public SelectableTable(Object[] data, int[] alignments, Scrollbar sc,
			Rectangle[] columnBounds) {
		this.columnBounds = columnBounds;
		imageWidth = 16;
		imageHeight = 16;
		imageGap = 5;
		rowPadding = 1;
		this.alignments = alignments;
		selectionBackground = SystemColor.textHighlight;
		selectionForeground = SystemColor.textHighlightText;
		ready = false;
		multiSelect = true;

		this.data = data;
		rowCount = data.length;

		scrollbar = sc;
		items = new Object[0];
		visibleRows = new Vector();
		selection = new Vector();
		topIndex = 0;
		itemListeners = new Vector();
		actionListeners = new Vector();
		rowListeners = new Vector();
		addMouseListener(this);
		addKeyListener(this);
	}

	public synchronized void addActionListener(ActionListener listener) {
		actionListeners.addElement(listener);
	}

	public synchronized void addItemListener(ItemListener listener) {
		itemListeners.addElement(listener);
	}

	/**
	 * Metrics need a native peer, so the first layout of rows and scrollbar waits until the
	 * component is added.
	 */
	public void addNotify() {
		super.addNotify();
		ready = true;
		metrics = getFontMetrics(getFont());
		updateMetrics();
		refreshVisibleRows();
		updateScrollbar();
	}

	public synchronized void addRowListener(ColumnListener listener) {
		rowListeners.addElement(listener);
	}

	/**
	 * Copies into an array one longer and appends the row at the end.
	 */
	public void addRow(FileRow row) {
		Object[] data = new Object[items.length + 1];
		System.arraycopy(items, 0, data, 0, items.length);
		data[items.length] = row;
		items = data;
		updateScrollbar();
		refreshVisibleRows();
		repaint();
	}

	/**
	 * Returns the first nonzero column result, negated when descending: a column result of -1
	 * becomes 1. Because the icon rule sits inside compareByColumn, descending order also moves
	 * marked rows to the end.
	 */
	protected int compareItems(int first, int second, Image sortFirstIcon) {
		int result;
		comparisonCount++;
		for (int i = 0; i < sortKeys.size(); i++) {
			result = compareByColumn(first, second, ((Integer) sortKeys
					.elementAt(i)).intValue(), sortFirstIcon);
			if (result != 0)
				return (ascending ? result : -result);
		}
		return 0;
	}

	/**
	 * Ordering rules, applied in turn: a row whose icon is the very Image passed as sortFirstIcon
	 * comes first (unless ResourceLoader.flag is set); an empty or null cell comes before any
	 * filled one; then the comparison follows the class of the column's sample value. Every branch
	 * returns only -1, 0 or 1.
	 */
	protected int compareByColumn(int first, int second, int column,
			Image sortFirstIcon) {
		boolean flag = ResourceLoader.flag;
		String text1;
		String text2;
		Class type;
		int cmp;
		boolean firstMarked;
		boolean secondMarked;
		type = classOfValue(column);
		// Icons are compared by identity, not equals.
		if (getRow(first).getIcon() == sortFirstIcon) {
			firstMarked = true;
			if (flag)
				firstMarked = false;
		}
		else
			firstMarked = false;
		if (getRow(second).getIcon() == sortFirstIcon) {
			secondMarked = true;
			if (flag)
				secondMarked = false;
		}
		else
			secondMarked = false;
		if (firstMarked && !secondMarked)
			return -1;
		if (secondMarked && !firstMarked)
			return 1;
		text1 = textAt(first, column);
		text2 = textAt(second, column);
		if (((text1 == null) || text1.equals(""))
				&& ((text2 == null) || text2.equals("")))
			return 0;
		if ((text1 == null) || text1.equals("")) {
			return -1;
		}
		if ((text2 == null) || text2.equals("")) {
			return 1;
		}
		// Tests the superclass of the sample's class, so only types that directly extend the class
		// cached in numberClass take the numeric path.
		if ((type.getSuperclass() == (numberClass == null ? (numberClass = lookupClass(mixChars("")))
				: numberClass))) {
			double o1;
			double o2;
			o1 = ((Number) getTypedValue(first, column)).doubleValue();
			o2 = ((Number) getTypedValue(second, column)).doubleValue();
			if (o1 < o2)
				return -1;
			if (o1 > o2)
				return 1;
			return 0;
		}
		else if (type == (dateClass == null ? (dateClass = lookupClass(mixChars("")))
				: dateClass)) {
			long l1;
			long l2;
			l1 = ((Date) getTypedValue(first, column)).getTime();
			l2 = ((Date) getTypedValue(second, column)).getTime();
			if (l1 < l2)
				return -1;
			if (l1 > l2)
				return 1;
			return 0;
		}
		else if (type == (stringClass == null ? (stringClass = lookupClass(mixChars("")))
				: stringClass)) {
			String o1;
			String o2;
			o1 = (String) getTypedValue(first, column);
			o2 = (String) getTypedValue(second, column);
			cmp = o1.compareTo(o2);
			if (cmp < 0)
				return -1;
			if (cmp > 0)
				return 1;
			return 0;
		}
		else if (type == (booleanClass == null ? (booleanClass = lookupClass(mixChars("")))
				: booleanClass)) {
			boolean o1;
			boolean o2;
			o1 = ((Boolean) getTypedValue(first, column)).booleanValue();
			o2 = ((Boolean) getTypedValue(second, column)).booleanValue();
			// false sorts before true: o1 true and o2 false gives 1.
			return o1 == o2 ? 0 : (o1 ? 1 : -1);
		}
		// Fallback compares the toString forms of the typed values and clamps the result to -1, 0
		// or 1.
		return getTypedValue(first, column).toString().compareTo(
				getTypedValue(second, column).toString()) < 0 ? -1 : getTypedValue(
				first, column)
				.toString().compareTo(getTypedValue(second, column).toString()) > 0 ? 1
				: 0;
	}

	public void notifySelection(int index, boolean selected) {
		// The event's item is the FileRow at index, not the index itself.
		fireItemStateChanged(new ItemEvent(this,
				ItemEvent.ITEM_STATE_CHANGED, getRow(index),
				selected ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
	}

	/**
	 * With active set, XOR mode means that drawing the same x a second time erases the line;
	 * without it, the line uses the context's current colour.
	 */
	public void drawColumnLine(int x, boolean active) {
		Graphics graphics = getGraphics();
		if (active) {
			graphics.setColor(getForeground());
			graphics.setXORMode(getBackground());
		}
		graphics.drawLine(x, 0, x, getSize().height);
		graphics.dispose();
	}

	protected void fireActionPerformed(ActionEvent event) {
		Vector targets;
		// Dispatches over a clone, so a listener may add or remove listeners without disturbing
		// the loop.
		targets = (Vector) actionListeners.clone();
		for (int i = 0; i < targets.size(); i++) {
			((ActionListener) targets.elementAt(i)).actionPerformed(event);
		}
	}

	protected void fireItemStateChanged(ItemEvent event) {
		Vector targets;
		targets = (Vector) itemListeners.clone();
		for (int i = 0; i < targets.size(); i++) {
			((ItemListener) targets.elementAt(i)).itemStateChanged(event);
		}
	}

	protected void fireRowEvent(ColumnEvent event) {
		Vector targets;
		targets = (Vector) rowListeners.clone();
		for (int i = 0; i < targets.size(); i++) {
			((ColumnListener) targets.elementAt(i)).handleColumnEvent(event);
		}
	}

	/**
	 * Makes a comparable value from the cell text. Date-typed columns are parsed with the short
	 * date-time format, and when parsing fails control falls through to the later cases. Columns
	 * of the doubleClass type parse the text up to a marker string. All other columns yield
	 * upper-cased text, so string comparison ignores letter case.
	 */
	private Object getTypedValue(int row, int column) {
		Class columnClass;
		String columnText;
		columnClass = classOfValue(column);
		columnText = textAt(row, column);
		if (columnClass == (dateClass == null ? (dateClass = lookupClass(mixChars("")))
				: dateClass)) {
			try {
				return dateFormat.parse(columnText);
			} catch (Exception e) {
			}
		}
		if (columnClass == (doubleClass == null ? (doubleClass = lookupClass(mixChars("")))
				: doubleClass)) {
			return Double.valueOf(columnText.substring(0, columnText.indexOf(mixChars(""))));
		}
		return columnText.toUpperCase();
	}

	/**
	 * Linear search matching by equals or by equal getKey values, so a different FileRow object
	 * with the same key also matches. Both null and not found give -1.
	 */
	public int indexOf(FileRow row) {
		if (row == null)
			return -1;
		for (int index = 0; index < items.length; index++) {
			if (row.equals(getRow(index))
					|| row.getKey().equals(getRow(index).getKey())) {
				return index;
			}
		}
		return -1;
	}

	public Dimension getMinimumSize() {
		return new Dimension(100, 100);
	}

	public Dimension getPreferredSize() {
		if (metrics == null)
			return new Dimension(100, 100);
		// Width is rowCount times the width of 'a' times 20: for 4 columns and a 7-pixel 'a' that
		// gives 560. Height fits ten text lines.
		int w = rowCount * metrics.charWidth('a') * 20;
		int h = metrics.getHeight() * 10;
		return new Dimension(w, h);
	}

	private int cursorIndex() {
		return indexOf(cursor);
	}

	public int[] getSelectedIndices() {
		int[] ind = new int[selection.size()];
		for (int i = 0; i < selection.size(); i++) {
			// A selected row that is no longer in items yields -1 here.
			ind[i] = indexOf((FileRow) selection.elementAt(i));
		}

		return ind;
	}

	public Object[] getSelectedObjects() {
		return getSelectedRows();
	}

	public FileRow[] getSelectedRows() {
		FileRow[] result;
		result = new FileRow[selection.size()];
		selection.copyInto(result);
		return result;
	}

	private Class classOfValue(int columnIndex) {
		// The type comes from the column's sample value, never from the row being compared.
		return data[columnIndex].getClass();
	}

	public int getRowCount() {
		return items.length;
	}

	/**
	 * Visible row i spans y from i*rowHeight across the full width. Rectangle.contains excludes
	 * the bottom edge, so with rowHeight 17 row 0 covers y 0 to 15 and y 16 hits no row.
	 */
	private FileRow rowAt(int x, int y) {
		int index;
		int left, top, right, bottom;
		index = 0;
		Enumeration elements = visibleRows.elements();
		while (elements.hasMoreElements()) {
			FileRow row = (FileRow) elements.nextElement();
			left = 0;
			right = getSize().width;
			top = rowHeight * index;
			bottom = rowHeight * (index + 1) - 1;
			if (new Rectangle(left, top, right - left, bottom - top).contains(
					x, y)) {
				return row;
			}
			index++;
		}
		return null;
	}

	private String textAt(int row, int column) {
		return getRow(row).getText(column);
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	/**
	 * Arrow, Home and End keys move from the cursor index. Page keys step by the scrollbar's block
	 * increment, which updateScrollbar sets to the visible row count. Character 1 (Ctrl+A) selects
	 * every row in multi-select mode. Any other defined character jumps to the first row whose
	 * first cell starts with that character, matched case-sensitively.
	 */
	public void keyPressed(KeyEvent event) {
		int current, target;
		current = cursorIndex();
		if (event.isActionKey()) {
			switch (event.getKeyCode()) {
			case KeyEvent.VK_UP:
				target = current - 1;
				moveSelection(event, current, target);
				break;
			case KeyEvent.VK_DOWN:
				target = current + 1;
				moveSelection(event, current, target);
				break;
			case KeyEvent.VK_HOME:
				moveSelection(event, current, 0);
				break;
			case KeyEvent.VK_END:
				moveSelection(event, current, getRowCount() - 1);
				break;
			case KeyEvent.VK_PAGE_UP:
				target = current - scrollbar.getBlockIncrement();
				moveSelection(event, current, target);
				break;
			case KeyEvent.VK_PAGE_DOWN:
				target = current + scrollbar.getBlockIncrement();
				moveSelection(event, current, target);
				break;
			}
		} else {
			if (isMultiSelect()
					&& (event.getKeyChar() == 1) && getRowCount() > 0) {
				for (int i = 0; i < getRowCount(); i++) {
					selectRow(i);
				}
				// Select-all fires a single event, carrying the last row.
				notifySelection(getRowCount() - 1, true);
				repaint();
				return;
			} else if (event.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
				for (int i = 0; i < getRowCount(); i++) {
					if (textAt(i, 0).startsWith(String.valueOf(event.getKeyChar()))) {
						clearSelection();
						// Passing -1 as current gives no Shift anchor from the old cursor and
						// ensures an event fires, since i is at least 0.
						moveSelection(event, -1, i);
						break;
					}
				}
			}
		}
	}

	public void keyReleased(KeyEvent keyEvent) {
	}

	public void keyTyped(KeyEvent keyEvent) {
	}

	private FileRow getCursorRow() {
		return cursor;
	}

	/**
	 * A plain click replaces the selection. Ctrl or Meta in multi-select mode toggles the clicked
	 * row. Shift anchors at the previous cursor and fills up to the clicked row. An even click
	 * count of two or more on the row already under the cursor adds it and fires an action whose
	 * command is the row index as text.
	 */
	public void mouseClicked(MouseEvent event) {
		FileRow previousCursor;
		FileRow clickedRow;
		int x;
		int y;
		int index;
		x = event.getX();
		y = event.getY();
		if (!isMultiSelect() || ((event.getModifiers() & (InputEvent.CTRL_MASK |
				InputEvent.META_MASK)) == 0)) {
			selection.removeAllElements();
		}
		previousCursor = cursor;
		// Cleared before the hit test, so a click below the last row leaves no cursor and returns
		// without repainting.
		cursor = null;
		if (!isMultiSelect()
				|| ((event.getModifiers() & InputEvent.SHIFT_MASK) == 0)) {
			rangeStart = -1;
		} else {
			if (rangeStart == -1) {
				rangeStart = indexOf(previousCursor);
			}
		}
		clickedRow = rowAt(x, y);
		if (clickedRow == null)
			return;
		cursor = clickedRow;
		if (event.getClickCount() >= 2 && (event.getClickCount() % 2 == 0)
				&& (previousCursor == clickedRow)) {
			selection.addElement(clickedRow);
			fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST,
					new Integer(indexOf(clickedRow)).toString()));
		} else {
			index = indexOf(clickedRow);
			if (selection.contains(clickedRow)) {
				selection.removeElement(clickedRow);
				notifySelection(index, false);
			} else {
				if (rangeStart != -1) {
					// The loop stops before index and the clicked row is added afterwards: anchor
					// 5 and a click on 2 select 5, 4, 3, then 2.
					for (int i = rangeStart; i != index; i += rangeStart > index ? -1
							: 1) {
						selectRow(i);
					}
				}
				selection.addElement(clickedRow);
				notifySelection(index, true);
			}
		}
		repaint();
	}

	public void mouseEntered(MouseEvent mouseEvent) {
	}

	public void mouseExited(MouseEvent mouseEvent) {
	}

	public void mousePressed(MouseEvent mouseEvent) {
	}

	public void mouseReleased(MouseEvent mouseEvent) {
	}

	/**
	 * Top-down merge sort of row indices that swaps the roles of aux and a at each level, so no
	 * per-level copy is needed; on return a[low, high) holds the sorted indices. Both arrays must
	 * start with equal contents, which sort ensures by cloning. Ties take from the left half, so
	 * the sort is stable.
	 */
	public void mergeSort(int aux[], int a[], int low, int high,
			Image sortFirstIcon) {
		if (high - low < 2)
			return;
		int middle = (low + high) / 2;
		mergeSort(a, aux, low, middle, sortFirstIcon);
		mergeSort(a, aux, middle, high, sortFirstIcon);
		int p = low;
		int q = middle;
		// When four or more elements sit in halves that are already in order, a plain copy
		// replaces the merge.
		if (high - low >= 4
				&& compareItems(aux[middle - 1], aux[middle], sortFirstIcon) <= 0) {
			for (int i = low; i < high; i++)
				a[i] = aux[i];
			return;
		}
		for (int i = low; i < high; i++)
			if (q >= high
					|| (p < middle && compareItems(aux[p], aux[q], sortFirstIcon) <= 0))
				a[i] = aux[p++];
			else
				a[i] = aux[q++];
	}

	/**
	 * Builds the whole frame in the back buffer and then copies it in one draw; update skips the
	 * background clear, since this fill covers everything.
	 */
	public void paint(Graphics g) {
		if (offscreen == null) {
			offscreen = createImage(getSize().width, getSize().height);
		}

		Graphics og = offscreen.getGraphics();
		og.setColor(getBackground());
		og.fillRect(0, 0, getSize().width, getSize().height);
		og.setColor(getForeground());
		og.setFont(getFont());

		int y = 0;
		Enumeration e = visibleRows.elements();

		while (e.hasMoreElements()) {
			drawRow(og, (FileRow) e.nextElement(), y);
			y += rowHeight;
		}
		og.dispose();
		g.drawImage(offscreen, 0, 0, this);
	}

	// Text that does not fit is shortened: paths first lose their middle
	// directories, then characters are cut from the end.
	private void drawCellText(String columnText, Graphics g,
			FontMetrics currentMetrics, int x, int y, int width, int index) {
		int textWidth;
		boolean flag = ResourceLoader.flag;
		textWidth = currentMetrics.stringWidth(columnText);
		if (textWidth >= width) {
			// Only columns whose sample is a String get path shortening. Each pass keeps the text
			// through the first separator after index 0, then replaces what lies between it and
			// the next separator with the marker string. For example "/a/bb/cc/f" first becomes
			// "/a/", the marker and "/cc/f". Passes stop once the text fits or no separator pair
			// is left, and ResourceLoader.flag selects the starting state.
			if (data[index] instanceof String) {
				char sepChar;
				int firstSep;
				int state;
				sepChar = File.separatorChar;
				firstSep = 0;
				if (flag)
					state = 0;
				else
					state = 1;
				while (true) {
					if (state == 0) {
						int sep = columnText.indexOf(sepChar, firstSep + 1);
						if (firstSep == 0)
							firstSep = sep;
						int nextSep = -1;
						if (sep != -1)
							nextSep = columnText.indexOf(sepChar, sep + 1);
						if (nextSep > sep) {
							columnText = new StringBuffer(String.valueOf(columnText
									.substring(0, firstSep + 1))).append(mixChars("")).append(
									columnText.substring(nextSep)).toString();
							textWidth = currentMetrics.stringWidth(columnText);
							state = 1;
							continue;
						}
						break;
					}
					if (textWidth <= width) {
						break;
					}
					state = 0;
				}
			}
			// With the flag clear, one character at a time is removed and the width measured again
			// until the text fits. Then, if it is longer than three characters, its last three are
			// replaced by the marker string.
			if (textWidth >= width) {
				int state;
				if (flag)
					state = 0;
				else
					state = 1;
				while (true) {
					int length;
					if (state != 0) {
						if (textWidth > width) {
							state = 0;
							continue;
						}
						length = columnText.length();
						if (!flag) {
							if (length > 3) {
								columnText = columnText.substring(0, columnText.length() - 3);
								columnText = new StringBuffer(String.valueOf(columnText))
										.append(mixChars("")).toString();
							}
						}
						break;
					}
					else {
						columnText = columnText.substring(0, columnText.length() - 1);
						length = currentMetrics.stringWidth(columnText);
					}
					textWidth = length;
					state = 1;
				}
			}
		}
		// alignment: 0 left, 1 centered, 2 right
		switch (alignments[index]) {
		case 0:
			g.drawString(columnText, x, y);
			return;
		case 1:
			// Centering example: cell width 100 and text width 60 give an offset of 20.
			int offset = (width - textWidth) / 2;
			g.drawString(columnText, x + offset, y);
			return;
		case 2:
			// Right alignment keeps a 4-pixel inset from the cell's right edge; any other
			// alignment code draws nothing.
			g.drawString(columnText, x + (width - textWidth) - 4, y);
			return;
		}
	}

	private void drawRow(Graphics graphics, FileRow row, int top) {
		int x;
		int y;
		int width;
		Image image;
		int index;
		Color oldColor;
		String[] text;
		boolean selected;
		x = 1;
		y = top;
		image = row.getIcon();
		// Space for the icon is reserved whenever there is one, but the image itself is drawn only
		// if column 0 is wide enough.
		if (image != null) {
			if (columnBounds[0].width > imageWidth + 1) {
				graphics.drawImage(image, x, y, imageWidth, imageHeight, this);
			}
			x += imageWidth + imageGap;
		}
		y += textBaseline;
		text = row.getTexts();
		// A row with no texts gets only its icon and no highlight.
		if (text.length <= 0)
			return;
		index = 0;
		oldColor = graphics.getColor();
		selected = false;
		if (selection.contains(row))
			selected = true;
		if (selected) {
			graphics.setColor(selectionBackground);
			// The highlight starts at imageWidth, so it does not paint over the icon.
			if (image != null)
				graphics.fillRect(imageWidth, top, getSize().width - imageWidth
						- 1, rowHeight - 1);
			else
				graphics.fillRect(0, top, getSize().width - 1, rowHeight - 1);
			graphics.setColor(selectionForeground);
		}
		for (index = 0; index < text.length; index++) {
			width = columnBounds[index].width;
			// Only column 0 loses the icon offset from its width; x then resets to 0, and a cell
			// whose width ends up at zero or less is skipped.
			width -= x;
			if (width > 0)
				drawCellText(text[index], graphics, metrics, columnBounds[index].x
						+ x, y, width, index);
			x = 0;
		}
		graphics.setColor(oldColor);
	}

	protected void resetOrder() {
		int count = getRowCount();
		// Identity permutation that sort reorders.
		sortOrder = new int[count];
		for (int i = 0; i < count; i++)
			sortOrder[i] = i;
	}

	public synchronized void removeActionListener(ActionListener listener) {
		if (actionListeners.contains(listener)) {
			actionListeners.removeElement(listener);
		}
	}

	public void clear() {
		// Empties rows, the visible slice and the selection; the cursor and topIndex keep their
		// values.
		items = new Object[0];
		visibleRows.removeAllElements();
		selection.removeAllElements();
		updateScrollbar();
		repaint();
	}

	public synchronized void removeItemListener(ItemListener listener) {
		if (itemListeners.contains(listener)) {
			itemListeners.removeElement(listener);
		}
	}

	public void removeRow(int index) {
		// index must lie within items; the removed row also leaves the selection.
		Object[] data = new Object[items.length - 1];
		for (int i = 0; i < index; i++)
			data[i] = items[i];
		for (int i = index + 1; i < items.length; i++)
			data[i - 1] = items[i];
		selection.removeElement(items[index]);
		items = data;
		updateScrollbar();
		refreshVisibleRows();
		repaint();
	}

	public void removeRows(int[] ix) {
		int length;
		Object[] data;
		int k;
		// Indices must be distinct and in range: a duplicate makes the new length smaller than the
		// count of remaining rows, and the copy then overruns.
		for (int i = 0; i < ix.length; i++) {
			selection.removeElement(items[ix[i]]);
			items[ix[i]] = null;
		}
		length = items.length - ix.length;
		data = new Object[length];
		k = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				data[k++] = items[i];
			}
		}
		items = data;
		refreshVisibleRows();
		updateScrollbar();
		repaint();
	}

	public synchronized void removeRowListener(ColumnListener listener) {
		if (rowListeners.contains(listener)) {
			rowListeners.removeElement(listener);
		}
	}

	private void updateScrollbar() {
		if (metrics == null || scrollbar == null)
			return;
		int visibleRowCount;
		int rowCount;
		int maximum;
		// Visible rows = height / rowHeight, so 170 pixels at 17 per row gives 10. The scrollbar
		// maximum is the row count only when at least that many rows exist, otherwise 0.
		visibleRowCount = getSize().height / rowHeight;
		rowCount = getRowCount();
		maximum = (rowCount >= visibleRowCount) ? rowCount : 0;
		scrollbar.setUnitIncrement(1);
		scrollbar.setBlockIncrement(visibleRowCount);
		scrollbar.setValues(topIndex, visibleRowCount, 0, maximum);
		// When every row fits, this hides the scrollbar, scrolls back to the top and lays out the
		// container again; it requires a parent and a grandparent.
		if (rowCount <= visibleRowCount && scrollbar.isVisible()) {
			scrollbar.setVisible(false);
			topIndex = 0;
			refreshVisibleRows();
			getParent().invalidate();
			getParent().getParent().validate();
		} else if (rowCount > visibleRowCount && !scrollbar.isVisible()) {
			scrollbar.setVisible(true);
			getParent().invalidate();
			getParent().getParent().validate();
		}
	}

	private void refreshVisibleRows() {
		int top;
		int end;
		int visibleRowCount;
		if (metrics == null)
			return;
		visibleRows.removeAllElements();
		top = topIndex;
		end = getRowCount();
		visibleRowCount = getSize().height / rowHeight;
		// At most visibleRowCount rows starting at topIndex; because of the floor division, a
		// partly visible bottom row is left out.
		for (int i = top; i < end && i < top + visibleRowCount; i++) {
			visibleRows.addElement(items[i]);
		}
	}

	public void selectRow(int index) {
		// Adds the row if absent and moves the cursor to it, but fires no event; callers call
		// notifySelection themselves.
		Object row = items[index];
		if (!selection.contains(row)) {
			selection.addElement(row);
			cursor = (FileRow) row;
			repaint();
		}
	}

	/**
	 * Clears the selection, clamps target into 0 to rowCount-1, and with Shift in multi-select
	 * mode fills from the anchor. Events fire only when target differs from current.
	 */
	private void moveSelection(KeyEvent keyEvent, int current, int target) {
		if (getRowCount() == 0)
			return;
		clearSelection();
		if (!isMultiSelect()
				|| ((keyEvent.getModifiers() & InputEvent.SHIFT_MASK) == 0)) {
			rangeStart = -1;
		} else {
			if (rangeStart == -1) {
				rangeStart = current;
			}
		}
		if (target <= 0) {
			target = 0;
		} else if (target >= getRowCount() - 1) {
			target = getRowCount() - 1;
		}
		if (rangeStart != -1) {
			for (int i = rangeStart; i != target;
					i += rangeStart > target ? -1 : 1) {
				selectRow(i);
			}
		}
		selectRow(target);
		// Scrolls when the new cursor is off screen: a step down by one row scrolls by one, and
		// any other jump puts target at the top. With 10 rows visible and the cursor on row 9,
		// Down gives topIndex 1.
		if (!visibleRows.contains(getCursorRow())) {
			if (scrollbar.getMaximum() +
					(getSize().height / rowHeight) < target)
				topIndex = scrollbar.getMaximum();
			else {
				if (current != -1 && current == target - 1)
					topIndex++;
				else
					topIndex = target;
			}
			scrollbar.setValue(topIndex);
			refreshVisibleRows();
			updateScrollbar();
		}
		repaint();
		if (current != target) {
			notifySelection(target, true);
		}
	}

	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		updateScrollbar();
		refreshVisibleRows();
		// The back buffer is replaced only when one already exists and the new size is positive.
		if (offscreen != null && width > 0 && height > 0) {
			offscreen.flush();
			offscreen = createImage(width, height);
		}
	}

	public void setColumnBounds(Rectangle[] bounds) {
		columnBounds = bounds;
		repaint();
	}

	/**
	 * Needs a parent, since it validates it after changing the row height.
	 */
	public void setFont(Font font) {
		super.setFont(font);
		updateMetrics();
		updateScrollbar();
		refreshVisibleRows();
		invalidate();
		getParent().validate();
	}

	public void setMultiSelect(boolean multi) {
		multiSelect = multi;
	}

	public void setRowCount(int count) {
		// rowCount here affects only the preferred width, not the stored rows.
		rowCount = count;
		updateMetrics();
		refreshVisibleRows();
		updateScrollbar();
		invalidate();
		getParent().validate();
	}

	public void setTopIndex(int index) {
		// No range check and no scrollbar update; the caller keeps index valid.
		topIndex = index;
		refreshVisibleRows();
		repaint();
	}

	public void setRows(FileRow[] rows) {
		// Uses the given array directly as the row store.
		items = rows;

		if (ready) {
			refreshVisibleRows();
			updateScrollbar();
			repaint();
		}
	}

	private void updateMetrics() {

		Font font = null;
		int height = 0;
		int ascent;
		font = getFont();
		if (font == null)
			return;
		metrics = getFontMetrics(font);
		if (metrics == null)
			return;
		imageWidth = 16;
		imageHeight = 16;
		height = metrics.getHeight();
		ascent = metrics.getAscent();
		// Row height is the larger of font height and 16, plus padding. Font height 20 gives
		// rowHeight 21, a 20x20 icon and baseline = ascent; font height 12 gives rowHeight 17, a
		// 16x16 icon and baseline = ascent + 2.
		rowHeight = ((height >= imageHeight) ? height : imageHeight)
				+ rowPadding;
		if (height > imageHeight) {
			imageHeight = height;
			imageWidth = height;
		}
		if (imageHeight > height)
			textBaseline = ascent + (imageHeight - height) / 2;
		else
			textBaseline = ascent;
	}


	protected void sort(Object cmp, Image sortFirstIcon) {
		int aux[];
		int a[];
		Object sorted[];
		comparisonCount = 0;
		// The clone serves as merge scratch while sortOrder receives the result, which then
		// rebuilds items in the new order.
		aux = (int[]) sortOrder.clone();
		a = sortOrder;
		mergeSort(aux, a, 0, sortOrder.length, sortFirstIcon);
		sorted = new Object[sortOrder.length];
		for (int i = 0; i < sortOrder.length; i++)
			sorted[i] = items[sortOrder[i]];
		items = sorted;
	}

	public void sortBy(int column, boolean isAscending, Image sortFirstIcon) {
		// Selection and cursor hold row references, so they follow their rows after the reorder;
		// topIndex stays the same.
		ascending = isAscending;
		resetOrder();
		sortKeys.removeAllElements();
		sortKeys.addElement(new Integer(column));
		sort(this, sortFirstIcon);
		if (ready) {
			refreshVisibleRows();
			repaint();
		}
	}

	public FileRow getRow(int index) {
		return (FileRow) items[index];
	}

	public void clearSelection() {
		// Fires no item event and keeps the cursor.
		selection.removeAllElements();
		repaint();
	}

	public void update(Graphics g) {
		paint(g);
	}
}
