/*
 * Lays out the dataset strings from MainActivity as a six-column table, one TableRow per six
 * consecutive strings, with the first six forming a highlighted header row. onCreateView derives a
 * whole-number density factor and a width proportion from the screen width, and populateData uses
 * both to size the columns. populateData can run again with new values, because it first empties
 * the table through clearData.
 */
package dicom.feng.gao;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class DicomTags extends Fragment
{
	private ProgressBar m_spinner;
	private TableLayout m_tableLayout;
	private LinearLayout m_layout = null;
	/**
	 * m_screen[0] holds the screen width, first as MainActivity reports it and then divided by
	 * m_scale; m_proportion stretches the table when that width exceeds TableLen.
	 */
	private int[] m_screen;
	private int m_scale = 1;
	private float m_proportion = 1.0f;
	private final int TableLen = 700;

	public DicomTags()
	{
	}

	@SuppressWarnings("deprecation")
	public static DicomTags newInstance(Bundle extras)
	{
		DicomTags fragment = new DicomTags();
		fragment.setArguments(extras);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//     Retain this fragment across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		onRestoreInstanceState(savedInstanceState);

		m_layout = (LinearLayout) inflater.inflate(R.layout.table_tags, container, false);
		m_spinner = (ProgressBar) m_layout.findViewById(R.id.progressBar1);
		m_spinner.setVisibility(View.GONE);

		ScrollView parent = (ScrollView)  m_layout.findViewById(R.id.layout);
		HorizontalScrollView ScrollRight = (HorizontalScrollView) parent.findViewById(R.id.horizontalView);
		m_tableLayout = (TableLayout) ScrollRight.findViewById(R.id.tagstable);

		Context context = m_tableLayout.getContext();
		m_screen = new int[2];
		// Adding 0.5 before the cast rounds: density 2.75 gives 3 and density 1.5 gives 2.
		m_scale = (int) (getResources().getDisplayMetrics().density + 0.5f); // for different screen resolutions

		String[] values = ((MainActivity)context).getDataset();

		((MainActivity)context).getScreenSize(m_screen);
		// Example: width 2560 with m_scale 2 gives 1280, which is over 700, so m_proportion
		// becomes 1280/700, about 1.83; width 1080 with m_scale 3 gives 360 and leaves the
		// proportion at 1.
		m_screen[0] = m_screen[0]/(m_scale < 1? 1 : m_scale);
		if(m_screen[0] > TableLen)
			m_proportion = (float)m_screen[0]/(float)TableLen;
		populateData(values);

		return m_layout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	public void clearData()
	{
		if(m_tableLayout != null)
			m_tableLayout.removeAllViews();
	}

	public void populateData(String[] values)
	{
		// Nothing happens before the view exists or for a null or empty array; otherwise
		// values.length must be a multiple of six, since each row reads six strings.
		if(m_tableLayout == null || values == null || values.length == 0)
			return;

		// clean old data.
		clearData();

		m_spinner.setVisibility(View.VISIBLE);
		
		float scale = (float)m_scale*m_proportion;
		int loop = 0;
		for(loop = 0; loop < values.length; )
		{
			TableRow row = new TableRow(m_tableLayout.getContext());
		    if(loop == 0)
		    	row.setBackgroundColor(m_tableLayout.getContext().getResources().getColor(R.color.bgcolor));
		    TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);			    			    			    
			params.setMargins(0, 0, 0, 0);			    			    
			row.setLayoutParams(params);

			int height = 50*m_scale;
			// Indexes below six occur only in the header row, which gets the header color, white
			// bold monospace text and height 25*m_scale; other rows keep 50*m_scale, which is
			// reset for each row.
			for (int i = loop; i < 6+loop; i++)
			{
				// offset title height;
				TextView txv = new TextView(m_tableLayout.getContext());
				if(i < 6)
				{
			        txv.setBackgroundColor(m_tableLayout.getContext().getResources().getColor(R.color.bgcolor));
			        txv.setTextColor(Color.WHITE);
			        txv.setTextSize(14);
			        txv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
					height = 25*m_scale;
				}
				txv.setText(values[i]);
				// i%6 picks the column; the first five columns are 100, 100, 200, 50 and 50 times
				// scale, 500*scale in all.
				int remain = i%6;
				switch (remain)
				{
				case 0:
					txv.setLayoutParams(new TableRow.LayoutParams((int)(100*scale), height));
					break;
				case 1:
					txv.setLayoutParams(new TableRow.LayoutParams((int)(100*scale), height));
					break;
				case 2:
					txv.setLayoutParams(new TableRow.LayoutParams((int)(200*scale), height));
					break;
				case 3:
					txv.setLayoutParams(new TableRow.LayoutParams((int)(50*scale), height));
					break;
				case 4:
					txv.setLayoutParams(new TableRow.LayoutParams((int)(50*scale), height));
					break;
				case 5:
					// On narrow screens the last column is a fixed 200*m_scale, and on wide ones
					// it takes the rest of the pixel width: with m_scale 2 and width 1280, scale
					// is about 3.66, the first five take about 1829 pixels, and the last gets 2560
					// - 1829 = 731.
					if(m_screen[0] <= TableLen)
						txv.setLayoutParams(new TableRow.LayoutParams((int)(m_scale*200), height));
					else
						txv.setLayoutParams(new TableRow.LayoutParams((int)(m_screen[0]*m_scale-500*scale), height));
					break;
                default:
                    break;
				}

				txv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				txv.setPadding(2, 2, 2, 2);
				txv.setGravity(Gravity.CENTER);

				row.addView(txv);
			}

			TableLayout.LayoutParams params1 = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			m_tableLayout.addView(row, params1);

			loop += 6;
		}

		m_spinner.setVisibility(View.GONE);
	}
	
	private void onRestoreInstanceState(Bundle savedInstanceState)
	{
	}
}
