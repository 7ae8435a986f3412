/*
 * Shows a three-column FileTable in a frame and drives it with mouse and key events dispatched on
 * the event thread. The tests cover header-click sorting, removal of selected rows, dragging a
 * column divider, and keyboard selection on an empty list. Setup finds the header bar and the row
 * table among the table's children, then waits until both are showing with laid-out cells, because
 * clicks are aimed at those cell rectangles.
 */
package quadazo.transfer.resources;

import static java.awt.event.KeyEvent.*;
import static java.awt.event.MouseEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class FileTableTest {
	/**
	 * Passed to the table as its sort-first image; a row carrying this same image sorts ahead of
	 * the others ascending and behind them descending.
	 */
	private final Image sortFirst = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
	private Frame frame;
	private FileTable table;
	private ColumnResizeBar header;
	private SelectableTable rows;

	@BeforeEach
	void show() throws Exception {
		EventQueue.invokeAndWait(() -> {
			table = new FileTable(new String[] { "Name", "Size", "Date" }, new int[] { 0, 2, 1 },
					new float[] { 0.5f, 0.2f, 0.3f }, new Object[] { "", Double.valueOf(0), new Date() },
					sortFirst, true);
			// The header == null check keeps the first ColumnResizeBar found as the header.
			for (Component c : table.getComponents()) {
				if (c instanceof ColumnResizeBar && header == null)
					header = (ColumnResizeBar) c;
				else if (c instanceof SelectableTable)
					rows = (SelectableTable) c;
			}
			frame = new Frame();
			frame.add(table);
			frame.setSize(600, 300);
			frame.setVisible(true);
		});
		// Polls up to 100 times at 50 ms, about 5 seconds, until the rows show and the first
		// header cell has a width; the empty invokeAndWait then drains events already queued.
		for (int i = 0; i < 100 && !(rows.isShowing() && header.getCells()[0].width > 0); i++)
			Thread.sleep(50);
		EventQueue.invokeAndWait(() -> { });
		assertTrue(rows.isShowing());
	}

	@AfterEach
	void dispose() throws Exception {
		EventQueue.invokeAndWait(frame::dispose);
	}

	private FileRow add(Image icon, String... texts) throws Exception {
		FileRow row = new FileRow(texts, icon);
		EventQueue.invokeAndWait(() -> table.addRow(row));
		return row;
	}

	private void mouse(Component c, int id, int x, int y, int modifiers) throws Exception {
		// Each event has click count 1 and BUTTON1; invokeAndWait wraps anything thrown during
		// dispatch in an InvocationTargetException, which the sort-stop test relies on.
		EventQueue.invokeAndWait(() -> c.dispatchEvent(
				new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 1, false, BUTTON1)));
	}

	private void key(int code) throws Exception {
		EventQueue.invokeAndWait(() -> rows.dispatchEvent(
				new KeyEvent(rows, KEY_PRESSED, System.currentTimeMillis(), 0, code, CHAR_UNDEFINED)));
	}

	private void clickHeader(int column) throws Exception {
		Rectangle cell = header.getCells()[column];
		// Aims at the cell's centre, away from the divider at its right edge that the drag test
		// presses on.
		int x = cell.x + cell.width / 2, y = cell.y + cell.height / 2;
		mouse(header, MOUSE_PRESSED, x, y, 0);
		mouse(header, MOUSE_RELEASED, x, y, 0);
	}

	private void assertOrder(FileRow... expected) {
		List<String> keys = new ArrayList<>();
		for (int i = 0; i < table.getRowCount(); i++)
			keys.add(table.getRow(i).getKey());
		assertEquals(Arrays.stream(expected).map(FileRow::getKey).toList(), keys);
	}

	// only the sort-first icon and empty-cell rules decide these orders
	@ParameterizedTest
	@CsvSource({ "0, false", "1, true", "2, true" })
	void headerClickSortsByItsColumnAndASecondClickReverses(int column, boolean plainBeforeNamed) throws Exception {
		// Each column holds at most one filled cell among the rows without the image. Column 0:
		// plain's empty name sorts it before named. Columns 1 and 2: named's empty cells sort it
		// before plain. The second click reverses the whole order, so first ends up last.
		FileRow named = add(null, "b.txt", "", "");
		FileRow plain = add(null, "", "1 KB", "5/1/24, 9:30 AM");
		FileRow first = add(sortFirst, "c.txt", "3 KB", "5/2/24, 9:30 AM");
		clickHeader(column);
		if (plainBeforeNamed)
			assertOrder(first, named, plain);
		else
			assertOrder(first, plain, named);
		clickHeader(column);
		if (plainBeforeNamed)
			assertOrder(plain, named, first);
		else
			assertOrder(named, plain, first);
	}

	@Test
	void sortingTwoFilledCellsStopsAtTheHiddenTypeLookup() throws Exception {
		// Both rows fill the name column, so the click has to compare two filled cells; that stops
		// in a NoClassDefFoundError, which arrives wrapped in InvocationTargetException.
		add(null, "b.txt", "1 KB", "");
		add(null, "a.txt", "2 KB", "");
		InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> clickHeader(0));
		assertInstanceOf(NoClassDefFoundError.class, e.getCause());
	}

	@Test
	void selectedRowsAreRemoved() throws Exception {
		FileRow a = add(null, "a.txt", "1 KB", "");
		FileRow b = add(null, "b.txt", "2 KB", "");
		FileRow c = add(null, "c.txt", "3 KB", "");
		assertOrder(a, b, c);
		assertEquals("2 KB", table.getRow(1).getText(1));
		// Row pitch is the font height, at least 16, plus 1. With a 15-pixel font that is 17, so
		// the clicks at y 8 and y 42 land in rows 0 and 2.
		int rowHeight = Math.max(rows.getFontMetrics(rows.getFont()).getHeight(), 16) + 1;
		mouse(rows, MOUSE_CLICKED, 20, rowHeight / 2, 0);
		// CTRL_DOWN_MASK adds row 2 to the selection instead of replacing row 0.
		mouse(rows, MOUSE_CLICKED, 20, 2 * rowHeight + rowHeight / 2, CTRL_DOWN_MASK);
		int[] selected = table.getSelectedIndexes();
		assertArrayEquals(new int[] { 0, 2 }, selected);
		EventQueue.invokeAndWait(() -> table.removeRows(selected));
		assertOrder(b);
	}

	@Test
	void draggingADividerResizesTheColumnsBesideIt() throws Exception {
		Rectangle[] cells = header.getCells(); // the live rectangles: keep the widths
		// Presses at cell 0's right edge, the divider between columns 0 and 1, then drags 40
		// pixels right with the button held.
		int left = cells[0].width, right = cells[1].width, x = cells[0].x + left, y = cells[0].height / 2;
		mouse(header, MOUSE_PRESSED, x, y, 0);
		mouse(header, MOUSE_DRAGGED, x + 40, y, BUTTON1_DOWN_MASK);
		mouse(header, MOUSE_RELEASED, x + 40, y, 0);
		cells = header.getCells();
		// A 2-pixel tolerance covers rounding; column 0 gains what column 1 loses, and a 1-pixel
		// gap stays between the cells.
		assertEquals(left + 40, cells[0].width, 2);
		assertEquals(right - 40, cells[1].width, 2);
		assertEquals(cells[0].x + cells[0].width + 1, cells[1].x);
	}

	@Test
	void arrowKeysOnAnEmptyListSelectNothing() throws Exception {
		// On an empty list, Down and End select nothing and throw nothing; once a row exists, Down
		// selects row 0.
		key(VK_DOWN);
		key(VK_END);
		assertArrayEquals(new int[0], table.getSelectedIndexes());
		add(null, "a.txt", "1 KB", "");
		key(VK_DOWN);
		assertArrayEquals(new int[] { 0 }, table.getSelectedIndexes());
	}

	@Test
	void aBarGivenMoreColumnsLaysThemOutEvenly() {
		// The bar is built with two titles and then given four columns; the columns without titles
		// still get an even share of the width.
		ColumnResizeBar bar = new ColumnResizeBar(new String[] { "Name", "Size" }, new int[] { 0, 2 }, null);
		bar.setColumnCount(4);
		bar.setBounds(0, 0, 401, 20);
		Rectangle[] cells = bar.getCells();
		assertEquals(4, cells.length);
		assertEquals(100, cells[2].width);
	}
}
