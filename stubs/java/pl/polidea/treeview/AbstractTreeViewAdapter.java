/*
 * Stand-in for the tree list library: a list adapter over the visible nodes of a tree. Each row
 * is indented by its level and shows the node's indicator beside the view the subclass makes.
 */
package pl.polidea.treeview;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter
{
	private final Activity activity;
	private final TreeStateManager<T> treeStateManager;
	private final int indentWidth;
	private List<T> visible;
	private int indicatorGravity = Gravity.LEFT;
	private boolean collapsible = true;
	private TextView selectedView = null;

	public AbstractTreeViewAdapter(final Activity activity, final TreeStateManager<T> treeStateManager,
			final int numberOfLevels)
	{
		this.activity = activity;
		this.treeStateManager = treeStateManager;
		this.indentWidth = (int) (16 * activity.getResources().getDisplayMetrics().density);
		this.visible = treeStateManager.getVisibleList();
		treeStateManager.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged()
			{
				visible = treeStateManager.getVisibleList();
				notifyDataSetChanged();
			}
		});
	}

	public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

	public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

	protected Drawable getCustomDrawable(TreeNodeInfo<T> treeNodeInfo)
	{
		return null;
	}

	protected boolean handleOnTouch(View rl, MotionEvent event)
	{
		return false;
	}

	/** A width for the row, or 0 to let it wrap its content. */
	public int setListItemWidth(View rl, TreeNodeInfo<T> info)
	{
		return 0;
	}

	public Activity getActivity()
	{
		return activity;
	}

	public void setIndicatorGravity(int gravity)
	{
		indicatorGravity = gravity;
	}

	public void setCollapsible(boolean collapsible)
	{
		this.collapsible = collapsible;
	}

	public T getTreeId(int position)
	{
		return visible.get(position);
	}

	public TextView getSelectedView()
	{
		return selectedView;
	}

	/** Expands or collapses the clicked node; its row's text view becomes the selected view. */
	public void handleItemClick(final View view, final Object id)
	{
		@SuppressWarnings("unchecked")
		TreeNodeInfo<T> info = treeStateManager.getNodeInfo((T) id);
		if (info.isWithChildren() && !info.isExpanded())
			treeStateManager.expandDirectChildren(info.getId());
		else if (info.isWithChildren() && collapsible)
			treeStateManager.collapseChildren(info.getId());
		selectedView = findTextView(view);
	}

	private static TextView findTextView(View view)
	{
		if (view instanceof TextView)
			return (TextView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = findTextView(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Override
	public int getCount()
	{
		return visible.size();
	}

	@Override
	public Object getItem(int position)
	{
		return getTreeId(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TreeNodeInfo<T> info = treeStateManager.getNodeInfo(getTreeId(position));
		LinearLayout row = (LinearLayout) convertView;
		ImageView indicator;
		if (row == null) {
			row = new LinearLayout(activity);
			row.setGravity(Gravity.CENTER_VERTICAL);
			indicator = new ImageView(activity);
			row.addView(getNewChildView(info));
			row.addView(indicator, (indicatorGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? 1 : 0);
			row.setTag(indicator);
			row.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					return handleOnTouch(v, event);
				}
			});
		} else {
			indicator = (ImageView) row.getTag();
			updateView(row.getChildAt(row.indexOfChild(indicator) == 0 ? 1 : 0), info);
		}
		// The indicator shows only the custom drawable, which is null by default, so rows get no
		// expand or collapse icon; the library's adapter falls back to its expanded and collapsed
		// drawables for nodes with children.
		indicator.setImageDrawable(getCustomDrawable(info));
		row.setPadding(info.getLevel() * indentWidth, 0, 0, 0);
		int width = setListItemWidth(row, info);
		row.setLayoutParams(new ViewGroup.LayoutParams(width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return row;
	}
}
