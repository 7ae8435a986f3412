/*
 * Draws a single row of column header cells whose widths come from per-column weight fractions,
 * and turns mouse input into ColumnEvents for registered ColumnListeners. layoutCells turns the
 * weights into cell rectangles whenever the size, font or column count changes, and paint draws
 * each cell's bevel and label. Pressing a cell and releasing over the same cell reports
 * CELL_CLICKED. Pressing near a cell's right edge starts a divider drag, which draws an XOR line
 * on each motion and, on release, rewrites the two adjacent weights and lays out again. The press,
 * drag and release handlers share the pressed and dragging flags, so they depend on arriving in
 * that order.
 */
package quadazo.transfer.resources;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

public class ColumnResizeBar extends Canvas implements MouseListener, MouseMotionListener
{
  public FontMetrics fontMetrics;
  public int columnCount;
  public String labels[];
  public int alignments[];
  /**
   * Pixel rectangles of the columns, rebuilt by layoutCells. getCells returns a shallow copy of
   * the array, so the Rectangle objects in it are the live ones.
   */
  public Rectangle cells[];
  /**
   * Fraction of bounds.width that each column takes. The fractions are not normalised, so weights
   * summing above 1 push the last cell past the right edge until layoutCells trims it.
   */
  public float weights[];
  /**
   * The component area minus one pixel in each direction, so the right and bottom border lines fit
   * inside it.
   */
  public Rectangle bounds;

  // value is true if the cursor is over a button
  public boolean highlighted = false;
  // indicates whether a button is pressed
  public boolean cellPressed = false;
  // the index of the button that is pressed, or -1
  public int pressedIndex = -1;

  // indicates if we are currently dragging a divider
  public boolean dividerDragging = false;
  // the left divider of the column that is being resized
  public int dividerIndex = -1;
  // the horizontal position of the selection bar that is being dragged
  public int dragX = -1;
  // a Graphics object that can be used to draw the selection bars
  public Graphics overlayGraphics = null;

  // the cursor stuff
  public Container host;
  public boolean cursorChanged = false;
  /**
   * Cursor the host had before the resize cursor was shown. It is restored when the pointer leaves
   * a divider or the bar, or when a drag ends.
   */
  public Cursor savedCursor;

  private Vector listeners = new Vector();

  /**
   * Weights are copied element by element, and a null array gives each column 1/columnCount, e.g.
   * 0.25 for four labels. A weights array shorter than labels throws
   * ArrayIndexOutOfBoundsException.
   */
  public ColumnResizeBar(String labels[], int alignments[], float weights[])
  {
    this.labels = labels;
    this.alignments = alignments;
    columnCount = labels.length;

    this.weights = new float[columnCount];
    cells = new Rectangle[columnCount];
    bounds = new Rectangle();
    for(int i = 0; i < columnCount; i++)
    {
      if(weights == null)
        this.weights[i] = (float)(1.0 / columnCount);
      else
        this.weights[i] = weights[i];
      cells[i] = new Rectangle();
    }

    setBackground(Color.lightGray);
    setForeground(Color.black);

    listeners = new Vector();

    addMouseListener(this);
    addMouseMotionListener(this);
  }

  /**
   * Font metrics are fetched here before the first layout. The loop climbs the parents to the
   * nearest Panel or Frame, whose cursor is swapped while the pointer is over a divider, so such
   * an ancestor must exist.
   */
  public void addNotify()
  {
    super.addNotify();
    fontMetrics = getFontMetrics(getFont());
    layoutCells();
    Container c = getParent();
    while(!(c instanceof Panel || c instanceof Frame))
      c = c.getParent();
    host = c;
  }

  public synchronized void addListener(ColumnListener l)
  {
    listeners.addElement(l);
  }

  protected void notifyListeners(ColumnEvent e)
  {
    // Looping over a clone lets a listener add or remove listeners during its callback without
    // disturbing this loop.
    Vector v = (Vector)listeners.clone();

    for(int i = 0; i < v.size(); i++)
    {
      ColumnListener cl = (ColumnListener)v.elementAt(i);
      cl.handleColumnEvent(e);
    }
  }

  public Rectangle[] getCells()
  {
    return (Rectangle[])cells.clone();
  }

  /**
   * Divider i is the right edge of cell i, and a point matches it when it lies less than 3 pixels
   * away horizontally, e.g. an edge at 100 matches x from 98 to 102. The last cell's edge is not
   * tested, and the lowest matching index wins.
   */
  public int findDividerAt(int x, int y)
  {
    if(!contains(x, y))
      return -1;

    for(int i = 0; i < columnCount-1; i++)
    {
      if(Math.abs(cells[i].x + cells[i].width - x) < 3)
        return i;
    }

    return -1;
  }

  public int findCellAt(int x, int y)
  {
    if(!contains(x, y))
      return -1;

    for(int i = 0; i < columnCount; i++)
    {
      if(cells[i].contains(x, y))
        return i;
    }
    return -1;
  }

  /**
   * Width allows 20 'a' characters per column, e.g. 7 pixels and 3 columns give 420. Height is the
   * font height plus 5. Before any metrics exist a fixed 40x20 is returned, and an empty first
   * label collapses the height to 1.
   */
  public Dimension getMinimumSize()
  {
    if(fontMetrics == null)
      return new Dimension(40, 20);
    int xSize = fontMetrics.charWidth('a')*20*columnCount;
    int ySize = fontMetrics.getHeight() + 5;
    if ((labels[0]).equals(""))
      return new Dimension(xSize, 1);
    else
      return new Dimension(xSize, ySize);
  }

  public Dimension getPreferredSize()
  {
    return getMinimumSize();
  }

  public void mouseClicked(MouseEvent e)
  {

  }

  public void mouseDragged(MouseEvent e)
  {
    int x, y;

    x = e.getX();
    y = e.getY();

    // While a cell is held, moving off it drops the highlight and moving back restores it. A
    // repaint happens only when that state actually changes.
    if(cellPressed)
    {
      // if this is the pressed cell
      if(findCellAt(x, y) == pressedIndex)
      {
        if(!highlighted)
        {
          highlighted = true;
          repaint();
        }
      }
      // if this is not the pressed cell
      else if(highlighted)
      {
        highlighted = false;
        repaint();
      }
    }
    else if(dividerDragging)
      dragDivider(x);
  }

  public void mouseEntered(MouseEvent e)
  {

  }

  public void mouseExited(MouseEvent e)
  {
    // During a drag the resize cursor stays even outside the bar, because mouseReleased restores
    // the cursor instead.
    if(!dividerDragging && cursorChanged)
    {
      cursorChanged = false;
      host.setCursor(savedCursor);
    }
  }

  public void mouseMoved(MouseEvent e)
  {
    int x, y;

    x = e.getX();
    y = e.getY();


    // savedCursor is captured only on the first entry into a divider zone, so moving along the
    // zone never overwrites it with the resize cursor.
    if(findDividerAt(x, y) != -1)
    {
      if(!cursorChanged)
      {
        cursorChanged = true;

        savedCursor = host.getCursor();
        host.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
      }
    }
    else
    {
      if(cursorChanged)
      {
        cursorChanged = false;
        host.setCursor(savedCursor);
      }
    }
  }

  public void mousePressed(MouseEvent e)
  {
    int x = e.getX();
    int y = e.getY();

    int d = findDividerAt(x, y);
    if(d != -1)
    {
      dividerIndex = d;
      dividerDragging = true;

      // In XOR mode, drawing the same line twice erases it. dragDivider and mouseReleased rely on
      // this to remove the previous bar without a repaint.
      overlayGraphics = getGraphics();
      overlayGraphics.setColor(getForeground());
      overlayGraphics.setXORMode(getBackground());

      ColumnEvent ce = new ColumnEvent(this);
      ce.setType(ColumnEvent.DIVIDER_PRESSED);
      ce.setValue(x);
      notifyListeners(ce);

      overlayGraphics.drawLine(x, 0, x, getSize().height);
      dragX = x;

      repaint();
    }

    // While the resize cursor is showing, the press belongs to the divider and no cell is pressed.
    // The check compares the host cursor by reference with the predefined resize cursor.
    if(host.getCursor() == Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR))
      return;

    int i = findCellAt(x, y);
    if(i != -1)
    {
      pressedIndex = i;
      highlighted = true;
      cellPressed = true;
      repaint();
    }
  }

  public void mouseReleased(MouseEvent e)
  {
    int x = e.getX();
    int y = e.getY();

    // A click is reported only when the release lands on the cell that was pressed. In every case
    // the press and drag state is cleared below.
    int cell = findCellAt(x, y);
    if(cellPressed && cell == pressedIndex)
    {
      ColumnEvent ce = new ColumnEvent(this);
      ce.setType(ColumnEvent.CELL_CLICKED);
      ce.setValue(cell);
      notifyListeners(ce);
    }
    else if(dividerDragging)
    {
      resizeColumns(dividerIndex, x);

      ColumnEvent ce = new ColumnEvent(this);
      ce.setType(ColumnEvent.DIVIDER_MOVED);
      ce.setValue(dragX);
      this.notifyListeners(ce);

      // The bar is drawn once more at dragX to erase it before the XOR graphics context is
      // released.
      overlayGraphics.drawLine(dragX, 0, dragX, getSize().height);
      overlayGraphics.dispose();
      dragX = -1;
      cursorChanged = false;
      host.setCursor(savedCursor);
    }

    highlighted = false;
    cellPressed = false;
    pressedIndex = -1;

    dividerIndex = -1;
    dividerDragging = false;

    repaint();
  }

  public void paint(Graphics g)
  {
    for(int i = 0; i < columnCount; i++)
      paintCell(g, i);
  }

  /**
   * A cell that is not pressed gets a raised bevel, white top-left and black bottom-right. The
   * pressed cell inverts this and shifts its label one pixel right and down.
   */
  private void paintCell(Graphics g, int index)
  {
    boolean flag = ResourceLoader.flag;
    int x, y, width, height, borderThickness;
    x = cells[index].x;
    y = cells[index].y;
    width = cells[index].width;
    height = cells[index].height;

    borderThickness = 1;
    Color top, bottom;
    if(index != pressedIndex)
    {
      top = Color.white;
      bottom = Color.black;
      if(flag)
      {
        top = Color.black;
        bottom = Color.white;
      }
    }
    else
    {
      top = Color.black;
      bottom = Color.white;
    }

    g.setColor(top);
    for(int i = 0; i < borderThickness; i++)
    {
      g.drawLine(x+i, y+i, x+width-i, y+i);
      g.drawLine(x+i, y+i, x+i, y+height-i);
    }
    g.setColor(bottom);
    // When ResourceLoader.flag is set, only the top and left edges are drawn and the method
    // returns before the label.
    if(flag)
      return;
    for(int i = 0; i < borderThickness; i++)
    {
      g.drawLine(x+width-i, y+height-i, x+width-i, y+i);
      g.drawLine(x+width-i, y+height-i, x+i, y+height-i);
    }

    String label = labels[index];
    int w = cells[index].width;
    int tX = x + 2;
    // Centres the baseline vertically, e.g. height 20 and ascent 12 put it at y+16.
    int tY = y + (height / 2) + (fontMetrics.getAscent() / 2);
    if(index == pressedIndex)
    {
      tX++;
      tY++;
    }
    g.setColor(getForeground());
    drawLabel(label, g, fontMetrics, tX, tY, w, index);
  }

  /**
   * A label wider than the cell loses one character at a time until it fits, and if more than
   * three remain, the last three are replaced by decodeText's result. Alignment 0 draws left, 1
   * centres (cell 100 and text 40 give offset 30), and 2 ends 5 pixels in from the right; other
   * values draw nothing.
   */
  private void drawLabel(String label, Graphics g, FontMetrics fm, int x,
                         int y, int cellWidth, int index)
  {
    int w = fm.stringWidth(label);
    if(w >= cellWidth)
    {
      // Reduce the width until the text fits.
      while(w > cellWidth)
      {
        label = label.substring(0, label.length()-1);
        w = fm.stringWidth(label);
      }
      if(label.length() > 3)
        label = label.substring(0, label.length()-3) + decodeText("");
    }

    switch(alignments[index])
    {
      case 0:
        g.drawString(label, x+1, y);
        break;
      case 1:
        int boundary = (cellWidth - w) / 2;
        g.drawString(label, x+boundary, y);
        break;
      case 2:
        boundary = cellWidth - w - 4 - 1;
        g.drawString(label, x+boundary, y);
    }
  }

  /**
   * Nothing happens until the component has a positive size. Each cell is bounds.width times its
   * weight, truncated, with a one-pixel gap before the next cell. E.g. width 301 gives
   * bounds.width 300, and weights 0.5/0.5 give cells at 0 and 151, each 150 wide; x then reaches
   * 302, so the last cell is trimmed to 149.
   */
  private void layoutCells()
  {
    if(columnCount <= 0 || getSize().height <= 0 || getSize().width <= 0)
      return;
    // The area that the columns fill
    bounds.x = 0;
    bounds.y = 0;
    bounds.width = getSize().width - 1;
    bounds.height = getSize().height - 1;

    int x = bounds.x;
    for(int i = 0; i < columnCount; i++)
    {
      cells[i].x = x;
      cells[i].y = bounds.y;
      cells[i].width = (int)(bounds.width * weights[i]);
      cells[i].height = bounds.height;
      x = x + cells[i].width + 1;
      if(i == columnCount - 1 && x > bounds.width)
        cells[i].width = bounds.width - cells[i].x;
    }

    ColumnEvent ce = new ColumnEvent(this);
    ce.setType(ColumnEvent.CELLS_LAID_OUT);
    // Listeners get a copy of the array, so they can line up their own columns with these cells.
    ce.setCells((Rectangle[])cells.clone());
    notifyListeners(ce);
  }

  public synchronized void removeListener(ColumnListener l)
  {
    if(listeners.contains(l))
      listeners.removeElement(l);
  }

  /**
   * Each motion first erases and reports the old line, then draws the new one clamped between one
   * pixel inside the left cell and one before the right cell's end. With cells 0..150 and
   * 151..299, x is clamped to 1..299, and listeners get two DIVIDER_MOVED events per motion.
   */
  public void dragDivider(int x)
  {
    // the selection bar can move from the start of the column left of the
    // divider up to the end of the column right of it
    int min, max;

    min = cells[dividerIndex].x + 1;
    max = cells[dividerIndex + 1].x + cells[dividerIndex + 1].width - 1;

    // erase the previous selection bar
    if(dragX != -1)
    {
      ColumnEvent ce = new ColumnEvent(this);
      ce.setType(ColumnEvent.DIVIDER_MOVED);
      ce.setValue(dragX);
      notifyListeners(ce);
      overlayGraphics.drawLine(dragX, 0, dragX, getSize().height);
    }

    if(x > min && x < max)
    {
      ColumnEvent ce = new ColumnEvent(this);
      ce.setType(ColumnEvent.DIVIDER_MOVED);
      ce.setValue(x);
      notifyListeners(ce);
      overlayGraphics.drawLine(x, 0, x, getSize().height);
      dragX = x;
    }
    else if(x <= min)
    {
      ColumnEvent ce = new ColumnEvent(this);
      ce.setType(ColumnEvent.DIVIDER_MOVED);
      ce.setValue(min);
      notifyListeners(ce);
      overlayGraphics.drawLine(min, 0, min, getSize().height);
      dragX = min;
    }
    else if(x >= max)
    {
      ColumnEvent ce = new ColumnEvent(this);
      ce.setType(ColumnEvent.DIVIDER_MOVED);
      ce.setValue(max);
      notifyListeners(ce);
      overlayGraphics.drawLine(max, 0, max, getSize().height);
      dragX = max;
    }
  }

  /**
   * The destination is clamped to the two cells around dividerIndex. The left cell's weight
   * becomes its new width over bounds.width, and the right cell's weight covers the rest of the
   * pair's span. E.g. cells 0..150 and 151..299 with destination 100 and bounds 300 give 100/300
   * and 200/300.
   */
  public void resizeColumns(int index, int destination)
  {
    // prevent the resize bar from being positioned outside the allowed range
    if(destination < cells[dividerIndex].x + 1)
      destination = cells[dividerIndex].x + 1;
    else if(destination > cells[dividerIndex + 1].x + cells[dividerIndex + 1].width)
      destination = cells[dividerIndex + 1].x + cells[dividerIndex + 1].width - 2;

    // compute new column weights
    int width = destination - cells[dividerIndex].x;
    weights[dividerIndex] = (float)width / (float)bounds.width;
    width = cells[dividerIndex + 1].x - destination + cells[dividerIndex + 1].width;
    weights[dividerIndex + 1] = (float)width / (float)bounds.width;

    layoutCells();
    repaint();

    ColumnEvent ce = new ColumnEvent(this);
    ce.setType(ColumnEvent.COLUMN_RESIZED);
    ce.setValue(dividerIndex);
    notifyListeners(ce);
  }

  /**
   * Layout is redone on every bounds change, so the cell rectangles follow the component size.
   */
  public void setBounds(int x, int y, int width, int height)
  {
    super.setBounds(x, y, width, height);
    layoutCells();
  }

  /**
   * fontMetrics is refreshed along with layout, because paintCell and getMinimumSize read it.
   */
  public void setFont(Font newFont)
  {
    super.setFont(newFont);
    fontMetrics = getFontMetrics(getFont());
    layoutCells();
  }

  /**
   * Paint indexes this array for every column, so it needs at least columnCount entries. Layout is
   * not redone here.
   */
  public void setLabels(String[] labels)
  {
    this.labels = labels;
    repaint();
  }

  /**
   * Resets every weight to an equal share and creates new rectangles. labels and alignments are
   * left unchanged, so they must be updated to match the new count.
   */
  public void setColumnCount(int columnCount)
  {
    this.columnCount = columnCount;
    weights = new float[columnCount];
    cells = new Rectangle[columnCount];
    for(int i = 0; i < this.columnCount; i++)
    {
      weights[i] = (float)(1.0 / this.columnCount);
      cells[i] = new Rectangle();
    }
    layoutCells();
    repaint();
  }
    
  /**
   * XORs each character with a five-character key that repeats by position, returning a string of
   * the same length.
   */
  private static String decodeText(String text) {
        char[] ca = text.toCharArray();
        for(int i=0;i<ca.length;i++) {
            switch (i%5) {
                case 0:ca[i] ^= '-';break;
                case 1:ca[i] ^= '\r';break;
                case 2:ca[i] ^= '`';break;
                case 3:ca[i] ^= '(';break;
                case 4:ca[i] ^= 'n';break;
            }
        }
        return new String(ca);
    }
}
