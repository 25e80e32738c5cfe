/*
 * Runs on the main looper and turns command-coded messages into UI updates. It writes to a status
 * TextView, keeps an in-memory log of service messages and a list of parsed worklist entries, and
 * calls back into MainActivity. Messages arrive through handleMessage, with what equal to DICOMMsg
 * and a MessageInfo payload, or through direct calls to showMessage.
 */
package dicom.feng.gao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

public class UIHandler extends Handler {
    public final int DICOMMsg = 0xfe; // 254

    private ArrayList<String> m_serviceInfos;
    private ArrayList<DicomWorkListEntry> m_worklist;

    private final TextView m_statusView;
    private final Context m_context;

    public UIHandler(TextView statusView, Context context) {
        // Binding to the main looper makes handleMessage run on the UI thread whichever thread
        // sent the message.
        super(Looper.getMainLooper());

        m_statusView = statusView;
        m_context = context;

        m_serviceInfos = new ArrayList<>();
        m_worklist = new ArrayList<>();
    }

    public ArrayList<?> getServiceLog(){
        return m_serviceInfos;
    }

    public ArrayList<?> getWorklist(){
        return m_worklist;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == DICOMMsg) {
            MessageInfo info = (MessageInfo)msg.obj;

            showMessage(info.Command(), info.Info());

        } else {
            super.handleMessage(msg);
        }
    }

    public void showMessage(int command, String msg){

        // Null or empty text is dropped before any command is handled, including command 3, which
        // does not use the text.
        if (msg == null || msg.length() == 0) return;

        if (command == 3) {
            handleDatasetCompleted();
        }
        else if (command == 5)
            m_statusView.append(msg);
        else if (command >= 7 && command <= 10) {
            handleServiceMessage(command, msg);
        }
        else if (command == 11) {
            handleWorklistEntry(msg);
        }
        else
            m_statusView.setText(msg);

        // A long toast also shows for each command except 1, 3, 5, 8 and 11; e.g. command 7 both
        // logs and toasts, while command 8 only logs.
        if (command != 1 && command != 3
            && command != 5 && command != 8
            && command != 11) {
            Toast.makeText(m_context, msg, Toast.LENGTH_LONG).show();
        }

    }

    private void handleServiceMessage(int command, String status) {
        m_serviceInfos.add("[" + timeStamp() + "] " + status);

        // The context must be a MainActivity, or this cast fails.
        MainActivity activity = (MainActivity)m_context;
        activity.onServiceStatusChange(command, status);
    }

    private void handleWorklistEntry(String line) {

        // 初始化 Worklist 项目表
        String[] fields = line.split("@!@");
        // Fields come from splitting on the @!@ separator; the entry is stored first and then
        // passed to the activity.
        DicomWorkListEntry e = new DicomWorkListEntry(fields);
        m_worklist.add(e);

        MainActivity activity = (MainActivity)m_context;
        activity.onUpdateWorkList(e);
    }

    private void handleDatasetCompleted() {
        MainActivity activity = (MainActivity)m_context;
        activity.onUpdateDatasetTable();
    }

    private String timeStamp() {
        // hh is the 12-hour clock, and the pattern has no AM/PM marker.
        return DateFormat.format("MM-dd-yyyy hh:mm:ss", new Date()).toString();
    }
}
