/*
 * Renders the rows of a tree list whose node ids are integers. Each row's text is looked up by id
 * in the main activity's dictionary. Node id 0 is drawn as a highlighted header with an Empty or
 * View List suffix. The constructor caches four icons and derives a row width from the screen
 * size, and updateView applies that width to every label once it exceeds 750. updateView,
 * getCustomDrawable and getItemViewType each test for id 0, so that node gets its own style, icon
 * and recycled view type. A click defers to the base adapter and then recolors the selected label.
 */
package dicom.feng.gao;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import pl.polidea.treeview.AbstractTreeViewAdapter;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;

public class FileNodeAdpter extends AbstractTreeViewAdapter<Integer> {

    /**
     * HTML suffix for the id 0 row while it has children but is collapsed; Html.fromHtml turns the
     * entities and tags into spacing and styled blue text.
     */
    private static final String MORE = " &nbsp; - &nbsp; <font color='blue'><I><b><italic>View List</italic></b></I></font>";
    /**
     * HTML suffix for the id 0 row when it has no children at all, shown in red.
     */
    private static final String EMPTY = " &nbsp; - &nbsp; <font color='red'><I><b><italic>Empty</italic></b></I></font>";

    private static final int DEFAULT_COLLAPSED_RESOURCE = R.drawable.close;
    private static final int DEFAULT_EXPANDED_RESOURCE = R.drawable.open;
    private static final int DEFAULT_FILE_RESOURCE = R.drawable.file;
    private static final int DEFAULT_LIST_RESOURCE = R.drawable.list_1;

    private final Drawable expandedDrawable;
    private final Drawable collapsedDrawable;
    private final Drawable fileDrawable;
    private final Drawable worklistDrawable;

    private final MainActivity mainActivity;
    /**
     * Label width for rows. It stays 750 unless the constructor finds a wider screen, and
     * updateView forces a width only when the value ends up above 750.
     */
    private int TreeLen = 750;
    private final TreeStateManager<Integer> treeManager;

    public FileNodeAdpter(final Activity activity,
                        final TreeStateManager<Integer> treeStateManager,
                        final int numberOfLevels) {

        super(activity, treeStateManager, numberOfLevels);

        // The cast ties this adapter to MainActivity, whose dictionary and screen size it uses
        // later.
        mainActivity = (MainActivity) activity;
        treeManager = treeStateManager;
        expandedDrawable = activity.getResources().getDrawable(DEFAULT_EXPANDED_RESOURCE);
        collapsedDrawable = activity.getResources().getDrawable(DEFAULT_COLLAPSED_RESOURCE);
        fileDrawable = activity.getResources().getDrawable(DEFAULT_FILE_RESOURCE);
        worklistDrawable = activity.getResources().getDrawable(DEFAULT_LIST_RESOURCE);

        final float scale = mainActivity.getResources().getDisplayMetrics().density;
        // Rounds the display density to the nearest whole number so the screen width can be
        // divided by it, e.g. 1.5 becomes 2 and 0.75 becomes 1.
        int density = (int) (scale + 0.5f); //密度比

        // 取得屏幕宽度，修改树的宽度
        int[] res = new int[2];
        mainActivity.getScreenSize(res);
        // Converts the pixel width to density units, dividing by at least 1 so a density that
        // rounds to 0 cannot divide by zero; e.g. 1440 px at density 3 gives 480, which stays
        // under 750 and leaves TreeLen unchanged.
        res[0] = res[0]/((density < 1) ? 1 : density);
        // Only a screen wider than 750 units changes the width: 30 units are trimmed and the
        // result is converted back to pixels, e.g. 2400 px at density 2 gives 1200, then 1170,
        // then TreeLen 2340.
        if(res[0]>TreeLen){
            res[0] -= 30;
            TreeLen = res[0] * density; // 转换为像素
        }
    }

    /**
     * Looks up the row text for the node id in the activity's dictionary. At level 4 the text is
     * treated as a path and only the part after the last separator is returned, e.g. a/b/c.dcm
     * gives c.dcm.
     */
    private String getDescription(final TreeNodeInfo<Integer> info) {
        final int id = info.getId();
        HashMap<Integer, String> dict = mainActivity.getDictionary();
        String des = "";
        if(dict != null) {
            des = dict.get(id);
        }

        if (info.getLevel()==4) { //只显示文件名称
            int pos = des.lastIndexOf(File.separator);
            return des.substring(pos+1);
        }

        return des;
    }

    @Override
    public View getNewChildView(final TreeNodeInfo<Integer> treeNodeInfo) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflates a fresh row without a parent and fills it through updateView, so new and
        // recycled rows share one code path.
        final LinearLayout viewLayout = (LinearLayout)inflater.inflate(R.layout.demo_list_item, null);
        return updateView(viewLayout, treeNodeInfo);
    }

    @Override
    public LinearLayout updateView(final View view, final TreeNodeInfo<Integer> treeNodeInfo) {

        final LinearLayout viewLayout = (LinearLayout) view;
        final TextView descriptionView = (TextView) viewLayout
                .findViewById(R.id.demo_list_item_level);

        // Id 0 gets the header colors and bold monospace text; other ids never receive these
        // settings because getItemViewType keeps id 0 rows in their own recycled view type.
        if (treeNodeInfo.getId()==0) { //设置工作列表的窗口颜色
            int bgcolor = viewLayout.getContext().getResources().getColor(R.color.bgcolor);
            viewLayout.setBackgroundColor(bgcolor);
            descriptionView.setBackgroundColor(bgcolor);
            descriptionView.setTextSize(14);
            descriptionView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            descriptionView.setTextColor(Color.WHITE);
        }

        if (treeNodeInfo.getId()==0 && !treeNodeInfo.isWithChildren()){
            descriptionView.setText(Html.fromHtml(getDescription(treeNodeInfo)+EMPTY));
        }

        // For id 0 with children, a collapsed node shows the View List hint and an expanded one
        // shows the plain description; every other id always gets its plain description.
        if (treeNodeInfo.getId()==0 && treeNodeInfo.isWithChildren()){
            if (!treeNodeInfo.isExpanded())
                descriptionView.setText(Html.fromHtml(getDescription(treeNodeInfo)+MORE)); //未展开显示更多信息
            else
                descriptionView.setText(getDescription(treeNodeInfo)); //一般显示描述字符串
        }
        else if (treeNodeInfo.getId()!=0) //非 worklist, 都显示text
            descriptionView.setText(getDescription(treeNodeInfo));

        // TreeLen is above 750 only when the constructor widened it, so on narrower screens the
        // layout's own width is left alone.
        if (TreeLen > 750) {
            final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) descriptionView.getLayoutParams();
            lp.width = TreeLen; //不自动换行
            descriptionView.setLayoutParams(lp);
        }

        return viewLayout;
    }

    @Override
    protected Drawable getCustomDrawable(TreeNodeInfo<Integer> treeNodeInfo) {

        // Icons are chosen in order: id 0 always gets the worklist icon, level 4 nodes get the
        // file icon, and every other node gets an open or closed icon according to its expansion.
        if (treeNodeInfo.getId()==0){
            return worklistDrawable;
        }

        if (treeNodeInfo.getLevel() == 4)
            return fileDrawable;

        return treeNodeInfo.isExpanded() ? expandedDrawable : collapsedDrawable;
    }

    // The root row is styled apart, so the list recycles it only for the root.
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(final int position) {
        // Id 0 maps to view type 1 and all other ids to 0, matching the two types declared above.
        return getTreeId(position) == 0 ? 1 : 0;
    }

    @Override
    public long getItemId(final int position) {
        // The tree node id serves as the stable item id.
        return getTreeId(position);
    }

    @Override
    protected boolean handleOnTouch(View rl, MotionEvent event) {
        // Returns false, leaving touch events unconsumed.
        return false;
    }

    @Override
    public int setListItemWidth(View rl, TreeNodeInfo<Integer> info) {
        return 0;
    }

    @Override
    public void handleItemClick(final View view, final Object id) {
        // Lets the base adapter process the click before the label from getSelectedView is
        // recolored.
        super.handleItemClick(view, id);
        TextView text = super.getSelectedView();
        text.setTextColor(mainActivity.getResources().getColor(R.color.remotecolor));
    }
}
