/*
 * Holds one menu entry's label, action id, position, icon frame and selection flag, filled by
 * GameScreen.addItem.
 */
package unnamed;

//------------------------------------------------------------------------
// Menu item
//------------------------------------------------------------------------
public final class MenuItem
{
 public String label;
 public int action;
 public int x;
 public int y;
 public int frame;
 public boolean selected;

 MenuItem()
 {
 }
}
