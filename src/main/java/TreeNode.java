/**
 * Menu item with a parent link; the constructor's first argument is the item's key and place in
 * its menu, and the screen position stays 0 until layoutItems sets it.
 */
public class TreeNode {
	public int id;
	public String name;
	public int level;
	public TreeNode parent;
	public boolean expanded;
	public int childCount;

	public TreeNode(int order, String name, TreeNode parent, boolean hasSubmenu) {
		this.level = order;
		this.name = name;
		this.parent = parent;
		this.expanded = hasSubmenu;
	}
}
