/*
 * Shows the device's IP address and the DICOM listening port, both green while MainActivity
 * reports the service running and red otherwise. It also shows a start/stop button and a list over
 * MainActivity's service log. All state apart from the views lives in MainActivity, which this
 * fragment reads when its view is built or shown again. Both buttons route through onClick. The
 * port button opens an input dialog and then a confirmation dialog, and only the confirmation
 * passes the new port to MainActivity.setSCPPort; the service button asks MainActivity to toggle
 * the service.
 */
package dicom.feng.gao;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class DicomService extends Fragment implements View.OnClickListener
{
	/**
	 * View references filled in by onCreateView; until it has run they are null, and so are the
	 * values the getters below return.
	 */
	private RelativeLayout m_layout = null;
	TextView m_ip;
	TextView m_port;
	ListView m_list;
	ListViewAdapter m_adapter;
	Button m_service;
	
	public DicomService()
	{
	}
	@SuppressWarnings("deprecation") 
	public static DicomService newInstance(Bundle extras) 
	{
		DicomService fragment = new DicomService(); 
		fragment.setArguments(extras); 
		return fragment; 
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    { 
        super.onCreate(savedInstanceState); 
        //     Retain this fragment across configuration changes. 
        setRetainInstance (true); 
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onActivityCreated (savedInstanceState); 
        onRestoreInstanceState(savedInstanceState);

        m_layout = (RelativeLayout)inflater.inflate(R.layout.service, container, false);
		m_ip = (TextView)m_layout.findViewById(R.id.textView44);
		m_ip.setText(NetworkManager.getIPAddress(this.getContext(), true));
		// The colors and the button label reflect the service state only when the view is built;
		// nothing in this method updates them later.
		if(((MainActivity)getActivity()).getServiceStatus())
			m_ip.setTextColor(getResources().getColor(R.color.androidgreen));
		else
			m_ip.setTextColor(Color.RED);

		m_port = (TextView)m_layout.findViewById(R.id.textView4);
		// Concatenating with an empty string turns the int port into its decimal text.
		m_port.setText(""+((MainActivity)getActivity()).getSCPPort());
		m_service = (Button)m_layout.findViewById(R.id.button2);
		m_service.setText(((MainActivity)getActivity()).getServiceStatus()?getString(R.string.lbl_stop):getString(R.string.lbl_start));
		if(((MainActivity)getActivity()).getServiceStatus())
			m_port.setTextColor(getResources().getColor(R.color.androidgreen));
		else
			m_port.setTextColor(Color.RED);

		m_list = (ListView)m_layout.findViewById(R.id.listView1);
		// The adapter is built on whatever log list MainActivity returns.
		m_adapter = new ListViewAdapter(getActivity(), ((MainActivity)getActivity()).getServiceLog());
		m_list.setAdapter(m_adapter);
		
		// Change listening port
		View btn = m_layout.findViewById(R.id.button1);
		// The fragment itself listens to both buttons, and onClick tells them apart by view id.
		btn.setOnClickListener(this);
		
		// start DICOM Service Provider
		m_service.setOnClickListener(this);

		return m_layout;
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState) 
	{
        super.onSaveInstanceState(outState);
	}

	@Override
	public void onHiddenChanged(boolean hidden) // refresh the IP address when the fragment becomes visible again
	{
		super.onHiddenChanged(hidden);

		// m_ip is null if the view was never created, and the refresh runs only when the fragment
		// becomes shown, not when it is hidden.
		if(m_ip != null && !hidden)
		{
			m_ip.setText(NetworkManager.getIPAddress(this.getContext(), true));
			if(((MainActivity)getActivity()).getServiceStatus())
				m_ip.setTextColor(getResources().getColor(R.color.androidgreen));
			else
				m_ip.setTextColor(Color.RED);
		}
	}

	public Button getServiceButton()
	{
		return m_service;
	}

	public TextView getPortView()
	{
		return m_port;
	}

	public ListView getListView()
	{
		return m_list;
	}

	public ListViewAdapter getAdapter()
	{
		return m_adapter;
	}

	public void changeListeningPort(View v)
	{
		String title = getString(R.string.lbl_editport);
		String message = getString(R.string.lbl_newport);
		getUserInput(title, message);
	}

	public void startSCPService(View v)
	{
		((MainActivity)getActivity()).toggleSCPService();
	}	
	
	private void getUserInput(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);

		// The input starts with the current port and the cursor at its end, so the user can edit
		// it in place.
		final EditText input = new EditText(getActivity());
		String stringLabel = ""+((MainActivity)getActivity()).getSCPPort();
		input.setText(stringLabel);
		input.setSelection(stringLabel.length());
		builder.setView(input);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
		{ 
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				String value = "";
				// port stays 0 when the text is empty, only whitespace, or not an integer, and is
				// then judged by the range check below.
				int port = 0;
				Editable text = input.getText();
				if(text != null &&  text.toString().trim().length() != 0)
				{
					value = text.toString().trim();
					try
					{
						port = Integer.parseInt(value);
					}
					catch (Exception ex)
					{
					}
				}

				// Both bounds are exclusive, so a port equal to MINSCPPORT or MAXSCPPORT is
				// refused with the same toast as empty input.
				if(port > MainActivity.MINSCPPORT && port < MainActivity.MAXSCPPORT)
					ShowConfirmDialog(getString(R.string.msg_port_change), value);
				else
					Toast.makeText(getActivity(), getString(R.string.msg_empty_input), Toast.LENGTH_LONG).show();
			}
		});

		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
		{ 
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Canceled.
			}
		});
		
		builder.show();
	}
	
	private void ShowConfirmDialog(String message, final String port)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.confirm_title));
		builder.setMessage(message);
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{ 
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		});
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
		{ 
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// This parse cannot throw, because the same text already parsed as an in-range int
				// before this dialog opened.
				int newPort = Integer.parseInt(port);
				((MainActivity)getActivity()).setSCPPort(newPort);
			}
		});
		
		builder.show();
	}

	private void onRestoreInstanceState(Bundle savedInstanceState) 
	{
	}

	@Override
	public void onClick(View v)
	{
		// button1 opens the port dialog and button2 toggles the service; any other id does
		// nothing.
		switch(v.getId())
		{
		case R.id.button1: // change port.
			changeListeningPort(v);
			break;
		case R.id.button2: // start DICOM Service Provider
			startSCPService(v);
		default:
		}
	}
}
