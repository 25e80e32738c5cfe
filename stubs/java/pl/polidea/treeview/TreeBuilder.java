/*
 * Stand-in for the tree list library: adds nodes to a TreeStateManager.
 */
package pl.polidea.treeview;

public class TreeBuilder<T>
{
	private final TreeStateManager<T> manager;
	private T lastAdded = null;

	public TreeBuilder(TreeStateManager<T> manager)
	{
		this.manager = manager;
	}

	/**
	 * Adds the node at the level given, as the last child of the nearest node added before it one
	 * level up (level 0 is a top-level node).
	 */
	public void sequentiallyAddNextNode(T id, int level)
	{
		T parent = lastAdded;
		while (parent != null && manager.getLevel(parent) >= level)
			parent = manager.getParent(parent);
		if (level > 0 && (parent == null || manager.getLevel(parent) != level - 1))
			throw new IllegalArgumentException("No node at level " + (level - 1) + " to add " + id + " to");
		manager.addChild(parent, id);
		lastAdded = id;
	}

	/** Adds child as the last child of parent. */
	public void addRelation(T parent, T child)
	{
		manager.addChild(parent, child);
		lastAdded = child;
	}
}
