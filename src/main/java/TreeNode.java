/**
 * Tree node with a parent link; the constructor's first argument sets level, and id and childCount
 * stay 0 until assigned.
 */
public class TreeNode {
	public int id;
	public String name;
	public int level;
	public TreeNode parent;
	public boolean expanded;
	public int childCount;

	public TreeNode(int i, String n, TreeNode p, boolean e) {
		level = i;
		name = n;
		parent = p;
		expanded = e;
	}
}
