/*
 * Stand-in for the tree list library: a ListView whose row clicks go to its tree adapter.
 */
package pl.polidea.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class TreeViewList extends ListView
{
	private boolean collapsible = true;

	public TreeViewList(Context context, AttributeSet attrs)
	{
		// Tree attributes given in the layout XML, such as collapsible or the indicator gravity,
		// are ignored here, whereas the library's TreeViewList reads them.
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		super.setAdapter(adapter);
		final AbstractTreeViewAdapter<?> treeAdapter = (AbstractTreeViewAdapter<?>) adapter;
		treeAdapter.setCollapsible(collapsible);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				treeAdapter.handleItemClick(view, treeAdapter.getTreeId(position));
			}
		});
	}

	public void setCollapsible(boolean collapsible)
	{
		this.collapsible = collapsible;
		if (getAdapter() != null)
			((AbstractTreeViewAdapter<?>) getAdapter()).setCollapsible(collapsible);
	}
}
