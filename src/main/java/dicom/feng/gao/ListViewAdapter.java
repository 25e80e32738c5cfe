/*
 * Shows any list of objects as plain text rows, one TextView per item holding its toString result.
 * The list is kept by reference, so its current size and contents are read on each call, and
 * positions double as item ids.
 */
package dicom.feng.gao;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ListViewAdapter extends BaseAdapter {
    private ArrayList<?> mValues;
    private Context mContext;

    public ListViewAdapter(Context context, ArrayList<?> values) {
        this.mContext = context;
        this.mValues = values;
    }

    @Override
    public int getCount() {
        return mValues.size();
    }

    @Override
    public Object getItem(int index) {
        return mValues.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        TextView t;
        // A recycled TextView is reused when given, which is why text, ellipsis and padding are
        // set again on every call.
        if (view == null) {
            t = new TextView(mContext);
        } else {
            t = (TextView) view;
        }
        t.setText(mValues.get(index).toString());
        t.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        t.setPadding(5,5,5,5);
        return t;
    }
}
