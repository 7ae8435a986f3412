/*
 * Links a header bar, a summary bar and a SelectableTable so they keep the same columns. The
 * header reports layout, resizing, divider drags and clicks through handleColumnEvent, which
 * forwards them to the table and the summary. The vertical scroll bar sets the table's top row.
 * Sorting remembers its column and direction, so a repeated click on a header cell reverses the
 * order.
 */
package quadazo.transfer.resources;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Arrays;

/**
 * The file list: a header whose cells sort the rows when clicked and whose
 * dividers resize the columns, the rows with their scroll bar, a summary row
 * laid out like the header and, when wanted, the estimated transfer times.
 */
public class FileTable extends Panel implements ColumnListener, AdjustmentListener {
	private ColumnResizeBar header;
	private ColumnResizeBar summary;
	private SelectableTable table;
	private Scrollbar scrollbar;
	private Label estimate;
	private Image sortFirstIcon;
	private int sortColumn = -1;
	private boolean ascending = true;

	public FileTable(String[] labels, int[] alignments, float[] widths,
			Object[] types, Image sortFirstIcon, boolean showEstimate) {
		this.sortFirstIcon = sortFirstIcon;
		header = new ColumnResizeBar(labels, alignments, widths);
		header.addListener(this);
		String[] noSummary = new String[labels.length];
		Arrays.fill(noSummary, "");
		summary = new ColumnResizeBar(noSummary, alignments, widths);
		// The summary shares the header's weights array, so resizing a header column also resizes
		// the summary's.
		summary.weights = header.weights;
		// With its own mouse listeners removed, the summary cannot be clicked or dragged.
		summary.removeMouseListener(summary);
		summary.removeMouseMotionListener(summary);
		scrollbar = new Scrollbar(Scrollbar.VERTICAL);
		scrollbar.addAdjustmentListener(this);
		// The table starts from the header's cell rectangles and gets new ones on each
		// CELLS_LAID_OUT.
		table = new SelectableTable(types, alignments, scrollbar, header.getCells());
		estimate = new Label();

		setLayout(new BorderLayout());
		add(header, BorderLayout.NORTH);
		add(table, BorderLayout.CENTER);
		add(scrollbar, BorderLayout.EAST);
		Panel bottom = new Panel(new BorderLayout());
		bottom.add(summary, BorderLayout.NORTH);
		if (showEstimate)
			bottom.add(estimate, BorderLayout.SOUTH);
		add(bottom, BorderLayout.SOUTH);
	}

	public void handleColumnEvent(ColumnEvent e) {
		switch (e.getType()) {
		case ColumnEvent.CELLS_LAID_OUT:
			table.setColumnBounds(e.getCells());
			break;
		case ColumnEvent.COLUMN_RESIZED:
			// After a header column changes size, the summary is given its own bounds again and
			// repainted.
			summary.setBounds(summary.getBounds());
			summary.repaint();
			break;
		case ColumnEvent.DIVIDER_PRESSED:
		case ColumnEvent.DIVIDER_MOVED:
			table.drawColumnLine(e.getValue(), true);
			break;
		case ColumnEvent.CELL_CLICKED:
			// a second click on the same column reverses the order
			ascending = e.getValue() != sortColumn || !ascending;
			// Clicking column 1 when another column was sorted gives ascending; clicking it again
			// gives descending, and a third click gives ascending again.
			sortByColumn(e.getValue());
			break;
		}
	}

	public void adjustmentValueChanged(AdjustmentEvent e) {
		table.setTopIndex(e.getValue());
	}

	public void sortByColumn(int column) {
		sortColumn = column;
		// Callers such as FileListPanel.addFile reuse the direction of the last header click.
		table.sortBy(column, ascending, sortFirstIcon);
	}

	public void addListener(ActionListener listener) {
		table.addActionListener(listener);
	}

	public void removeListener(ActionListener listener) {
		table.removeActionListener(listener);
	}

	public void setMultipleSelection(boolean multiple) {
		table.setMultiSelect(multiple);
	}

	public void addRow(FileRow row) {
		table.addRow(row);
	}

	public int getRowCount() {
		return table.getRowCount();
	}

	public FileRow getRow(int index) {
		return table.getRow(index);
	}

	public int indexOf(String key) {
		// Linear search returning the first row whose key equals the given key, or -1 when none
		// does.
		for (int i = 0; i < getRowCount(); i++) {
			if (getRow(i).getKey().equals(key))
				return i;
		}
		return -1;
	}

	public int[] getSelectedIndexes() {
		return table.getSelectedIndices();
	}

	/** Removes every row (the table's own parts stay). */
	public void removeAll() {
		table.clear();
	}

	/** Removes the row at the index (the table's own parts stay). */
	public void remove(int index) {
		table.removeRow(index);
	}

	public void removeRows(int[] indexes) {
		table.removeRows(indexes);
	}

	public void setSummary(String[] texts) {
		summary.setLabels(texts);
		summary.invalidate();
		validate();
	}

	public void setEstimateText(String text) {
		estimate.setText(text);
	}

	public void release() {
		// Only this table's own listeners are removed; action listeners added through addListener
		// stay on the table.
		header.removeListener(this);
		scrollbar.removeAdjustmentListener(this);
	}
}
