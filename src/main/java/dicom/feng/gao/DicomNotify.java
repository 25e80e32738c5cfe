package dicom.feng.gao;

import android.widget.TextView;

import fenvolix.feng.gao.DicomNotifications;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Receives the native notifications, on any thread, and hands them to the UIHandler on the main
 * looper. It keeps the loaded image's data set (six fields a row, column titles first) and the
 * Store SCP's state.
 */
public class DicomNotify implements DicomNotifications
{
	private static final String[] TITLES = {"Group", "Element", "Name", "VR", "VM", "Value"};

	private final UIHandler m_handler;
	private final ArrayList<String> m_dataset = new ArrayList<String>();
	private volatile boolean m_serviceOn = false;

	public DicomNotify(TextView statusView)
	{
		m_handler = new UIHandler(statusView, statusView.getContext());
		setDataset(TITLES);
	}

	@Override
	public void Notify_callback(int command, String what)
	{
		// 2 clears the data set and 4 adds a row of it; 7 and 9 record the service state here,
		// since setSCPPort polls it on the UI thread.
		if (command == 2) {
			setDataset(TITLES);
		} else if (command == 4) {
			String[] fields = Arrays.copyOf(what.split(MainActivity.GLUE, -1), TITLES.length);
			synchronized (m_dataset) {
				for (String field : fields)
					m_dataset.add(field == null ? MainActivity.EmptyStr : field);
			}
			return; // rows are kept, not shown
		} else if (command == 7 || command == 9) {
			m_serviceOn = command == 7;
		}

		m_handler.sendMessage(m_handler.obtainMessage(m_handler.DICOMMsg, new MessageInfo(command, what)));
	}

	@Override
	public void IntData_callback(int handle, int w, int h)
	{
	}

	@Override
	public void DoubleData_callback(int handle, double min, double max)
	{
	}

	public String[] getDataset()
	{
		synchronized (m_dataset) {
			return m_dataset.toArray(new String[0]);
		}
	}

	public void setDataset(String[] dataset)
	{
		synchronized (m_dataset) {
			m_dataset.clear();
			m_dataset.addAll(Arrays.asList(dataset));
		}
	}

	public boolean getServiceStatus()
	{
		return m_serviceOn;
	}

	public ArrayList<?> getServiceLog()
	{
		return m_handler.getServiceLog();
	}

	public ArrayList<?> getWorklist()
	{
		return m_handler.getWorklist();
	}
}
