/*
 * Pairs an integer command code with text, carried as a Message payload to UIHandler; the
 * constructor leaves the file null.
 */
package dicom.feng.gao;

import java.io.File;

public class MessageInfo {
    int m_command;
    String m_info;
    File m_file;

    public MessageInfo(int command, String info){
        m_command = command;
        m_info = info;
        m_file = null;
    }

    public int Command(){
        return m_command;
    }

    public String Info(){
        return m_info;
    }
}
