package dicom.feng.gao;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ortiz.touch.TouchImageView;

/**
 * Image tab: the zoomable image, the status line and the busy spinner. Its context menu acts on the
 * loaded image through MainActivity.
 */
public class DicomImage extends Fragment
{
	private RelativeLayout m_layout = null;
	private TouchImageView m_imageView = null;
	private TextView m_info = null;
	private ProgressBar m_spinner = null;

	public DicomImage()
	{
	}

	public static DicomImage newInstance(Bundle extras)
	{
		DicomImage fragment = new DicomImage();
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
		m_layout = (RelativeLayout) inflater.inflate(R.layout.dicom_image, container, false);
		m_imageView = (TouchImageView) m_layout.findViewById(R.id.imageView);
		m_info = (TextView) m_layout.findViewById(R.id.textInfo);
		m_spinner = (ProgressBar) m_layout.findViewById(R.id.spinner);
		registerForContextMenu(m_imageView);

		// The other tabs ask MainActivity for the service log, data set and work list, which exist
		// once it has these views.
		((MainActivity) getActivity()).setupGUIs();
		return m_layout;
	}

	public TouchImageView getImageView()
	{
		return m_imageView;
	}

	public TextView getTextView()
	{
		return m_info;
	}

	public ProgressBar getSpinner()
	{
		return m_spinner;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MainActivity activity = (MainActivity) getActivity();
		// Every item acts on the loaded image, so the menu opens only while one is loaded.
		if (!activity.dicomImageLoaded())
			return;

		activity.getMenuInflater().inflate(R.menu.image_menu, menu);
		boolean windowing = activity.getOpMode() == 1;
		menu.findItem(R.id.action_windowing_on).setVisible(!windowing);
		menu.findItem(R.id.action_windowing_off).setVisible(windowing);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Context item selections reach every fragment in the activity, so only the visible one
		// handles them.
		if (getUserVisibleHint())
			return ((MainActivity) getActivity()).onImageContextMenuClick(item.getItemId());
		else
			return false;
	}
}
