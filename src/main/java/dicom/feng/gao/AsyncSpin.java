package dicom.feng.gao;

import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows or hides the busy spinner; run on the UI thread.
 */
public class AsyncSpin implements Runnable
{
	private final ProgressBar m_spinner;
	private final boolean m_show;

	public AsyncSpin(ProgressBar spinner, boolean show)
	{
		m_spinner = spinner;
		m_show = show;
	}

	@Override
	public void run()
	{
		m_spinner.setVisibility(m_show ? View.VISIBLE : View.GONE);
	}
}
