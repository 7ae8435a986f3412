/*
 * Receives column events; FileTable registers itself on its header bar.
 */
package quadazo.transfer.resources;

import java.util.EventListener;

public interface ColumnListener extends EventListener
{
  public void handleColumnEvent(ColumnEvent e);
}
