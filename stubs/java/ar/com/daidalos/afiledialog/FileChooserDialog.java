/*
 * Stand-in for the file chooser dialog library: only the listener interface that MainActivity
 * implements.
 */
package ar.com.daidalos.afiledialog;

import android.app.Dialog;

import java.io.File;

public class FileChooserDialog
{
	public interface OnFileSelectedListener
	{
		void onFileSelected(Dialog source, File file);

		void onFileSelected(Dialog source, File folder, String name);
	}
}
