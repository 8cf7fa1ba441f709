/**
 * Menu item with a parent link; the constructor's first argument is the item's key and place in
 * its menu, and the screen position stays 0 until layoutItems sets it.
 */
public class TreeNode {
	public int x;
	public String name;
	public int order;
	public TreeNode parent;
	public boolean hasSubmenu;
	public int y;

	public TreeNode(int order, String name, TreeNode parent, boolean hasSubmenu) {
		this.order = order;
		this.name = name;
		this.parent = parent;
		this.hasSubmenu = hasSubmenu;
	}
}
