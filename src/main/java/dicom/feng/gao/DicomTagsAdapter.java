/*
 * Presents a flat string array as the cells of a six-column grid, one TextView per string. The
 * column, position % 6, picks a fixed width of 75, 125, 150, 50, 50 or 150 pixels, with every cell
 * 40 pixels high and long text shortened in the middle.
 */
package dicom.feng.gao;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class DicomTagsAdapter extends BaseAdapter
{
    private Context mContext;
    private String[] mValues;
 
    public DicomTagsAdapter(Context context, String[] values)
    {
        mContext = context;
        mValues = values;
    }
 
    public int getCount()
    {
        // The count is the array length, one cell per string.
        return mValues.length;
    }
 
    public Object getItem(int position)
    {
        // Items and ids are not exposed: getItem always returns null and getItemId always returns
        // 0.
        return null;
    }
 
    public long getItemId(int position)
    {
        return 0;
    }
 
    // create a new View for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView txv;
        // A passed-in view is taken to be one of this adapter's TextViews and is reused.
        if (convertView == null)
            txv = new TextView(mContext);
        else
        	txv = (TextView) convertView;

        // A recycled view takes the text and width of its new position too.
        txv.setText(mValues[position]);
        int remain = position%6;
        switch (remain)
        {
        case 0:
        	txv.setLayoutParams(new AbsListView.LayoutParams(75, 40));
        	break;
        case 1:
        	txv.setLayoutParams(new AbsListView.LayoutParams(125, 40));
        	break;
        case 2:
        	txv.setLayoutParams(new AbsListView.LayoutParams(150, 40));
        	break;
        case 3:
        	txv.setLayoutParams(new AbsListView.LayoutParams(50, 40));
        	break;
        case 4:
        	txv.setLayoutParams(new AbsListView.LayoutParams(50, 40));
        	break;
        case 5:
        	txv.setLayoutParams(new AbsListView.LayoutParams(150, 40));
        	break;
            default:
                break;
        }

        txv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        txv.setPadding(5, 5, 5, 5);
        return txv;
    }
}
