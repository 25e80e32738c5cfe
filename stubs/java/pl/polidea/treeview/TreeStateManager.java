/*
 * Stand-in for the tree list library: the state of a tree of nodes with ids of type T.
 */
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.List;

public interface TreeStateManager<T>
{
	/** Children of a node, in order; null gives the top-level nodes. */
	List<T> getChildren(T id);

	TreeNodeInfo<T> getNodeInfo(T id);

	int getLevel(T id);

	/** The parent of a node; null for a top-level node. */
	T getParent(T id);

	boolean isInTree(T id);

	/** Adds newChild as the last child of parent; a null parent makes it a top-level node. */
	void addChild(T parent, T newChild);

	void removeNodeRecursively(T id);

	void expandDirectChildren(T id);

	void collapseChildren(T id);

	/** The nodes shown: each top-level node and, below an expanded node, its children. */
	List<T> getVisibleList();

	void registerDataSetObserver(DataSetObserver observer);
}
