/*
 * Stand-in for the tree list library: the tree kept in memory; every change tells the observers.
 */
package pl.polidea.treeview;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InMemoryTreeStateManager<T> implements TreeStateManager<T>
{
	private static class Node<T>
	{
		T parent;
		boolean expanded;
		final List<T> children = new ArrayList<T>();
	}

	private final HashMap<T, Node<T>> nodes = new HashMap<T, Node<T>>();
	private final List<T> topNodes = new ArrayList<T>();
	private final DataSetObservable observers = new DataSetObservable();

	private Node<T> node(T id)
	{
		Node<T> node = nodes.get(id);
		if (node == null)
			throw new IllegalArgumentException("Node " + id + " is not in the tree");
		return node;
	}

	@Override
	public List<T> getChildren(T id)
	{
		return new ArrayList<T>(id == null ? topNodes : node(id).children);
	}

	@Override
	public TreeNodeInfo<T> getNodeInfo(T id)
	{
		Node<T> node = node(id);
		return new TreeNodeInfo<T>(id, getLevel(id), !node.children.isEmpty(), node.expanded);
	}

	@Override
	public int getLevel(T id)
	{
		int level = 0;
		for (T parent = node(id).parent; parent != null; parent = node(parent).parent)
			level++;
		return level;
	}

	@Override
	public T getParent(T id)
	{
		return node(id).parent;
	}

	@Override
	public boolean isInTree(T id)
	{
		return nodes.containsKey(id);
	}

	@Override
	public void addChild(T parent, T newChild)
	{
		if (nodes.containsKey(newChild))
			throw new IllegalArgumentException("Node " + newChild + " is already in the tree");
		List<T> siblings = parent == null ? topNodes : node(parent).children;
		Node<T> child = new Node<T>();
		child.parent = parent;
		nodes.put(newChild, child);
		siblings.add(newChild);
		observers.notifyChanged();
	}

	@Override
	public void removeNodeRecursively(T id)
	{
		Node<T> node = node(id);
		(node.parent == null ? topNodes : node(node.parent).children).remove(id);
		removeSubtree(id);
		observers.notifyChanged();
	}

	private void removeSubtree(T id)
	{
		for (T child : nodes.remove(id).children)
			removeSubtree(child);
	}

	@Override
	public void expandDirectChildren(T id)
	{
		node(id).expanded = true;
		observers.notifyChanged();
	}

	@Override
	public void collapseChildren(T id)
	{
		// Only this node's flag is cleared, so its expanded descendants show again as expanded
		// when it is reopened, whereas the library's in-memory manager collapses the whole
		// subtree.
		node(id).expanded = false;
		observers.notifyChanged();
	}

	@Override
	public List<T> getVisibleList()
	{
		List<T> visible = new ArrayList<T>();
		addVisible(visible, topNodes);
		return visible;
	}

	private void addVisible(List<T> visible, List<T> ids)
	{
		for (T id : ids) {
			visible.add(id);
			Node<T> node = nodes.get(id);
			if (node.expanded)
				addVisible(visible, node.children);
		}
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		observers.registerObserver(observer);
	}
}
