/*
 * Wraps a Container with a GridBagLayout so that a component can be placed and added in a single
 * call. One GridBagConstraints object is reused for every call, and each call overwrites all of
 * the fields it sets before applying them.
 */
package quadazo.transfer.resources;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class GridPanel extends Container
{
  GridBagLayout layout;
  GridBagConstraints constraints = new GridBagConstraints();

  public GridPanel()
  {
    super();
    layout = new GridBagLayout();
    setLayout(layout);
  }

  /**
   * The integer weights widen to the doubles weightx and weighty. A zero weight gives this
   * component no share of extra space in that direction.
   */
  public void addWithConstraints(Component c, int gridX, int gridY,
                                 int gridWidth, int gridHeight, int fill,
                                 Insets insets, int anchor, int weightX,
                                 int weightY)
  {
    constraints.gridx = gridX;
    constraints.gridy = gridY;
    constraints.gridwidth = gridWidth;
    constraints.gridheight = gridHeight;
    constraints.fill = fill;
    constraints.insets = insets;
    constraints.anchor = anchor;
    constraints.weightx = weightX;
    constraints.weighty = weightY;

    layout.setConstraints(c, constraints);
    add(c);
  }
}
