/*
 * A column bar event whose type is one of the five constants; value carries the clicked column or
 * the divider value, and cells the laid-out cell rectangles.
 */
package quadazo.transfer.resources;

import java.awt.Rectangle;
import java.util.EventObject;

public class ColumnEvent extends EventObject
{
  public static final int CELLS_LAID_OUT = 0;
  public static final int CELL_CLICKED = 1;
  public static final int DIVIDER_PRESSED = 2;
  public static final int DIVIDER_MOVED = 3;
  public static final int COLUMN_RESIZED = 4;

  /**
   * Until setType is called the type is 0, which is CELLS_LAID_OUT.
   */
  private int type;
  private int value;
  private Rectangle cells[];

  public ColumnEvent(Object source)
  {
    super(source);
  }

  public int getType()
  {
    return type;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public int getValue()
  {
    return value;
  }

  public void setValue(int value)
  {
    this.value = value;
  }

  public Rectangle[] getCells()
  {
    return cells;
  }

  public void setCells(Rectangle cells[])
  {
    this.cells = cells;
  }
}
