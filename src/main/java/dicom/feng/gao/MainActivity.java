/*
 * Shows DICOM images in four swipeable pages: the image, its dataset tags, a work list of files on
 * the device and a DICOM Store SCP service page. TabsAdapter keeps a TabHost and a ViewPager on
 * the same page. The activity holds the native image wrapper m_dicomImage and turns its output
 * bytes into an ARGB bitmap in loadImage. Image edits, pushes, echo tests, work list scans and
 * service start and stop go through sendThreadRequest, which runs each one on a new thread.
 * setupActionBars must fill mFragments before setupGUIs can take the image view, info text and
 * spinner and install the DicomNotify handler that most methods report through. Remote AE title,
 * IP and ports live in fields, in the saved instance state and in a private settings file whose
 * fields are joined by GLUE.
 */
package dicom.feng.gao;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import com.ortiz.touch.TouchImageView;

import fenvolix.feng.gao.DicomAPIs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ThreadLocalRandom;

// Main Class: code to populate the Main content view
public class MainActivity extends FragmentActivity
{
	/**
	 * Used as a blank value and, by concatenation, to turn port numbers into strings, as in
	 * EmptyStr + m_scpPort.
	 */
	public static final String EmptyStr = "";
	public static final String StartStr = "start";
	public static final String SERVER_RUNNING = "SERVER_RUNNING";
	/**
	 * Key for the action bar navigation index written in onSaveInstanceState.
	 */
	public static final String STATE_SELECTED_NAVIGATION_ITEM = "TabIndex";
	/**
	 * Tab tags; a tab's position comes from the order setupActionBars adds it, not from its tag.
	 */
	public static final String DICOM_IMAGE_TAG = "Mobile_DicomImage";
	public static final String DICOM_DATA_TAG  = "Mobile_DicomDataset";
	public static final String DICOM_WORK_LIST = "Mobile_DicomWorklist";
	public static final String DICOM_SCP_SVR   = "Mobile_DicomSCPSVR";
	
	/**
	 * Bundle keys for the loaded image's state, written in onSaveInstanceState and read back in
	 * init.
	 */
	public static final String IMAGE_TAGS		= "IMAGE_TAGS";
	public static final String IMAGE_NAME		= "IMAGE_NAME";
	public static final String IMAGE_HANDLE		= "IMAGE_HANDLE";
	public static final String IMAGE_PROCESS	= "IMAGE_PROCESS";
	public static final String INVERT_IMAGE		= "INVERT_IMAGE";
	
	/**
	 * The EAction_Service branch rejects a port at or below MINSCPPORT or at or above MAXSCPPORT,
	 * so 1024 and 65535 themselves are replaced by DEFAULTSCPPORT.
	 */
	public static final int MINSCPPORT = 1024;
	public static final int MAXSCPPORT = 65535;
	/**
	 * Fallbacks used when a saved or typed port is zero or cannot be parsed.
	 */
	public static final int DEFAULTSCPPORT = 3888;
	public static final int DEFAULTSCUPORT = 104;
	/**
	 * Separates the fields of the settings file and of the test connection payload. It is also
	 * passed to EAction_Service as the stop argument, because it does not start with StartStr.
	 */
	public static final String GLUE = "@!@";

	// Tab Adapter : keeps the tabs of a TabHost and the pages of a ViewPager in sync
	public static class TabsAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener,
		ViewPager.OnPageChangeListener
	{
		private final Context mContext;
		private final TabHost mTabHost;
		private final ViewPager mViewPager;
		/**
		 * One entry per added tab, in add order. Its size is the page count and also the position
		 * the next added tab gets.
		 */
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

		/**
		 * Records a tab's tag, fragment class and arguments. Pages themselves are taken from
		 * MainActivity.mFragments, not built from clss.
		 */
		static final class TabInfo
		{
			private final String tag;
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(String _tag, Class<?> _class, Bundle _args)
			{
				tag = _tag;
				clss = _class;
				args = _args;
			}
		}

		/**
		 * TabHost needs content for each tab. The real pages live in the ViewPager, so each tab
		 * gets an empty view of zero size.
		 */
		static class DummyTabFactory implements TabHost.TabContentFactory
		{
			private final Context mContext;

			public DummyTabFactory(Context context)
			{
				mContext = context;
			}

			@Override
			public View createTabContent(String tag)
			{
				View v = new View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		/**
		 * Building the adapter wires both sides at once: it becomes the tab change listener, the
		 * pager's adapter and the page change listener. tabHost.setup() must already have run.
		 */
		public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager)
		{
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mTabHost = tabHost;
			mViewPager = pager;
			mTabHost.setOnTabChangedListener(this);
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		/**
		 * Calls must come in the same order as the fragments in mFragments, because the new tab's
		 * position is mTabs.size() before the add.
		 */
		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args)
		{
			tabSpec.setContent(new DummyTabFactory(mContext));
			String tag = tabSpec.getTag();
			// A page kept across a configuration change is the one the pager shows again, so the
			// activity reaches it through mFragments.
			Fragment kept = ((FragmentActivity) mContext).getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + mTabs.size());
			// Needs mFragments to already hold an entry at this index. setupActionBars adds each
			// fragment just before its addTab call.
			if (kept != null) ((MainActivity) mContext).mFragments.set(mTabs.size(), kept);

			TabInfo info = new TabInfo(tag, clss, args);
			mTabs.add(info);
			mTabHost.addTab(tabSpec);
			// Tells the pager the page count has grown by one.
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position)
		{
			// Returns the fragment built in advance, or the one kept across a restart.
			// FragmentPagerAdapter asks for it only when no fragment with its tag exists yet.
			return ((MainActivity) mContext).mFragments.get(position);
		}

		@Override
		public void onTabChanged(String tabId)
		{
			// Handles the tab-to-page direction. onPageSelected handles a swipe by moving the tab.
			int position = mTabHost.getCurrentTab();
			mViewPager.setCurrentItem(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

		@Override
		public void onPageSelected(int position) {
			// When TabHost changes the current tab, it also puts focus on it when not in touch mode.
			// This prevents the tab change from pulling focus out of our ViewPager.
			TabWidget widget = mTabHost.getTabWidget();
			// The saved focusability is put back right after the tab switch, so the block lasts
			// only for that call.
			int oldFocusability = widget.getDescendantFocusability();
			widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			mTabHost.setCurrentTab(position);
			widget.setDescendantFocusability(oldFocusability);
		}

		@Override
		public void onPageScrollStateChanged(int state) { }
	}

	/**
	 * Name of the private file in the app's files directory that userSettings reads and writes.
	 */
	private final String USERSETTINGS = "Mobile_Dicom_Settings";
	/**
	 * Text at the start of a service message for a received file. onServiceStatusChange strips it
	 * to get the path.
	 */
	private final String PREFIX = "Received DICOM file: ";
	/**
	 * Indices into mFragments and into the tab widget. They match the order in setupActionBars.
	 */
	private final int DicomImageIdx = 0;
	private final int DicomTagIdx = 1;
	private final int DicomWorkListIdx = 2;
	private final int DicomSCPSVRIdx   = 3;
	/**
	 * Tab icons are scaled to this many pixels on each side.
	 */
	private final int TabIconSize = 48;

	private TabHost mTabHost;
	private ViewPager  mViewPager;
	private TabsAdapter mTabsAdapter;
	/**
	 * Filled by setupActionBars. TabsAdapter.getItem reads it, and TabsAdapter.addTab swaps in
	 * fragments kept after a restart.
	 */
	private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	/**
	 * These three stay null until setupGUIs finds them on the image page. Code that uses
	 * m_imageView needs setupGUIs to have run.
	 */
	private TouchImageView m_imageView = null;
	private ProgressBar m_spinner = null;
	private TextView m_info = null;
	/**
	 * Wraps the native image handle. Null means no image is loaded.
	 */
	private DicomAPIs m_dicomImage = null;
	/**
	 * Read only by the grayscale paths of loadImage. Colour images are drawn without inversion.
	 */
	private boolean m_invertedImage = false;
	/**
	 * False while windowing. The touch listener set in init then swallows touches so the image
	 * page cannot be swiped away.
	 */
	private boolean m_pageSwipeOn = true;

	private int m_remotePort = DEFAULTSCUPORT;
	private int m_scpPort = DEFAULTSCPPORT;
	private String m_remoteAE;
	private String m_remoteIP;

	/**
	 * A dataset restored from the bundle. It is held until setupGUIs hands it to the new handler,
	 * then cleared.
	 */
	private String[] m_dicomTags = null;
	/**
	 * Created in setupGUIs. Calls here pass 0 with status or error text, 1 with the image summary
	 * and 2 before a dataset reset.
	 */
	private DicomNotify m_jniCallbackHandler;
	private AsyncSpin   m_spinnerTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate so the theme applies to the window that is created there.
		setTheme(R.style.AppBaseTheme);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_tabs_pager);

		// Loaded before init, which may call DicomAPIs.loadDicomImage to reopen a saved image in a
		// new process.
		System.loadLibrary("mobileDICOMjni");

		// init builds the TabHost, pager and adapter that setupActionBars then fills, so this
		// order is required.
		init(savedInstanceState);
		setupActionBars();
		
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// GLUE does not start with StartStr, so the worker calls sdk_startStoreSCP with stop flag
		// 1. The request runs on its own thread while destruction carries on.
		sendThreadRequest(EActions.EAction_Service, GLUE); // stop the Store SCP
		// On a configuration change the native image is kept, so init in the same process can wrap
		// the saved handle again.
		if (isFinishing()) {                               // close the current dicom image
			unloadImage();
		}
		super.onDestroy();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Restore the previously serialized current tab position.
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// save some information about the user setting and states
		outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, getActionBar().getSelectedNavigationIndex());
		// The current tab is stored here, before selectImageTab below moves the view to the image
		// tab.
		outState.putString("tab", mTabHost.getCurrentTabTag());
		outState.putBoolean(INVERT_IMAGE, m_invertedImage);

		if (m_dicomImage != null) {
			// The native handle and file name are saved so init can wrap the same image again
			// without reopening the file, when it runs in the same process.
			outState.putLong(IMAGE_HANDLE, m_dicomImage.getHandle());
			outState.putInt(IMAGE_PROCESS, android.os.Process.myPid());
			outState.putString(IMAGE_NAME, m_dicomImage.getFilename());
			// Needs m_jniCallbackHandler, which exists only once setupGUIs has run.
			outState.putStringArray(IMAGE_TAGS, getDataset());
		}
		
		String key = getString(R.string.setting_remoteae);
		// Null fields are stored as empty strings and zero ports as defaults, so all four setting
		// keys are always present in the bundle.
		String value = m_remoteAE == null ? EmptyStr : m_remoteAE;
		outState.putString(key, value);
		
		key = getString(R.string.setting_remoteip);
		value = m_remoteIP == null ? EmptyStr : m_remoteIP;
		outState.putString(key, value);
		
		key = getString(R.string.setting_remoteport);
		int rport = m_remotePort == 0 ? DEFAULTSCUPORT : m_remotePort; 
		outState.putInt(key, rport);

		key = getString(R.string.setting_scpport);
		rport = m_scpPort == 0 ? DEFAULTSCPPORT : m_scpPort; 
		outState.putInt(key, rport);
		
		// The settings file is rewritten only when a remote AE title and IP are set and the remote
		// port is not zero.
		if (m_remoteAE != null && m_remoteIP != null && m_remotePort != 0) {
			userSettings(false, new String[] {m_remoteAE, m_remoteIP, EmptyStr + m_remotePort, EmptyStr + m_scpPort});
		}
		
		selectImageTab();
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Passes through the view's mode; elsewhere 1 is set for windowing and 0 to leave it.
	 */
	public int getOpMode() {
		return m_imageView.getOpMode();
	}

	public boolean dicomImageLoaded() {
		return (m_dicomImage != null);
	}

	public boolean isMonochrome() {
		// Any positive native result counts as monochrome. With no image loaded the answer is
		// false.
		return !dicomImageLoaded() ? false : m_dicomImage.sdk_isMonochrome() > 0;
	}

	/**
	 * size must hold at least two entries. It receives the width in pixels, then the height.
	 */
	public void getScreenSize(int[] size) {
		Display display = getWindowManager().getDefaultDisplay();
		size[0] = display.getWidth();  // deprecated
		size[1] = display.getHeight();  // deprecated
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (m_imageView != null) {
			// Any menu choice first leaves windowing mode.
			m_imageView.setOpMode(0); // always exit the windowing mode
		}

		if (item.getItemId() == R.id.action_loadImage) {       // load an image
			// A newly chosen image starts without inversion.
			m_invertedImage = false;
			showOpenImageDialog();
		} else if (item.getItemId() == R.id.action_settings) { // user setting
			// The second argument picks the dialog form: 0 for the connection settings, 1 for the
			// about text.
			ShowDicomSettingDialog(getString(R.string.action_settings), 0);
		} else if (item.getItemId() == R.id.action_about) {    // about
			ShowDicomSettingDialog(getString(R.string.action_about), 1);
		}

		return true;
	}

	/**
	 * Runs one action on a new, unnamed thread. Requests are not queued, so two calls may run at
	 * the same time against the same fields. Any exception is reported through the handler with
	 * code 0.
	 */
	private void sendThreadRequest(final EActions act, final String arg)
	{
		// Read on the calling thread. The service case passes it as the folder for the Store SCP.
		final String appdir = getFilesDir().getAbsolutePath();
		Runnable bgRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				try {
					switch(act) {
					default: break;
					case EAction_Load:         loadImage(arg, false); break;
					case EAction_Invert:       invertImage();         break;
					case EAction_Windowing:    m_imageView.setOpMode(1); break;
					case EAction_Rotate:       rotateImage();         break;
					case EAction_FlipH:        flipImage(1, 0);       break;
					case EAction_FlipV:        flipImage(0, 1);       break;
					case EAction_Zoom2Fit:     zoomImage(0);          break;
					case EAction_Zoom121:      zoomImage(1);          break;
					case EAction_WorkList_Push: pushWorkListImage(arg, m_remoteIP, m_remoteAE, m_remotePort); break;
					case EAction_Push:          pushCurrentImage(m_remoteIP, m_remoteAE, m_remotePort);       break;
					case EAction_TestConnection: {
						if (arg != null && arg.contains(GLUE)) {
							String[] parts = arg.split(GLUE);
							if (parts != null && parts.length >= 3) {
								int port = 0;
								// A port that does not parse stays 0, and doEcho then rejects the
								// request.
								try { port = Integer.parseInt(parts[2]); } catch(Exception e) {}
								doEcho(parts[0], parts[1], port);
							} else {
								m_jniCallbackHandler.Notify_callback(0, getString(R.string.msg_noIP_Port));
							}
						}
						break;
					}
					case EAction_Service: {
						// Any argument that does not start with "start" stops the service; GLUE is
						// used for this.
						boolean stop  = !arg.startsWith(StartStr);
						// For example, a saved port of 80 or 65535 becomes 3888 before the service
						// starts.
						if (m_scpPort <= MINSCPPORT || m_scpPort >= MAXSCPPORT)
							m_scpPort = DEFAULTSCPPORT;
						// The last argument is 1 to stop the service and 0 to start it.
						DicomAPIs.sdk_startStoreSCP(getString(R.string.ae_name), appdir, m_scpPort, stop ? 1 : 0);
						break;
					}
					case EAction_WorkList: populateWorkList(arg); break;
					}
				} catch(Exception e) {
					m_jniCallbackHandler.Notify_callback(0, e.getMessage()); // error message
				}
			}
		};

		new Thread(bgRunnable, "").start();
	}

	/**
	 * Releases the native image but keeps the wrapper reference.
	 */
	private void unloadImage()
	{
		if (m_dicomImage != null)
			m_dicomImage.sdk_release();
	}

	/**
	 * With refresh false, opens filename and releases any earlier image. With refresh true, it
	 * draws the current image again, with its present window, orientation and inversion, and
	 * m_dicomImage must then be non-null. Either way it builds a fresh bitmap and posts a summary
	 * line through the handler.
	 */
	public void loadImage(String filename, boolean refresh) { // open the selected image or refresh the current image
		selectImageTab();
		updateSpinner(true);
		// Clears the old picture first, so an early return leaves the view empty.
		m_imageView.setImageBitmap(null);

		if (!refresh) {
			if (filename == null)
				return;
			
			if (m_dicomImage != null) {
				m_dicomImage.sdk_release(); // release the old one
				m_dicomImage = null;
				// Resets the dataset first. onUpdateDatasetTable then pushes the handler's
				// dataset, as it stands after that reset, to the tags page.
				m_jniCallbackHandler.Notify_callback(2, "Clear data set"); // reset the ui
				onUpdateDatasetTable();
			}

			// A handle of 0 means the native load failed.
			long imgHandle = DicomAPIs.loadDicomImage(filename);
			if (imgHandle == 0)
				return;
			
			m_dicomImage = new DicomAPIs(imgHandle, filename);
			// Starts from the file's first stored window preset, if it has any.
			if (m_dicomImage.sdk_getWindowCount() > 0) {
				m_dicomImage.sdk_setWindow(0);
			}
		}
			
		long width = m_dicomImage.sdk_getWidth();   // number of columns
		long height = m_dicomImage.sdk_getHeight(); // number of rows
		int  depth = m_dicomImage.sdk_getDepth();
		// Receives the window centre at index 0 and the width at index 1, as the summary text and
		// setWindowLevel read them.
		double[] window = new double[]{0, 0};
		boolean hasWindow = m_dicomImage.sdk_getWindow(window);
		double[] minMax = m_dicomImage.sdk_getMinMaxValues(0);
		// One ARGB_8888 pixel per column and row of the image.
		Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);

		if (isMonochrome()) { // handle the gray scale image
			byte data[] = m_dicomImage.sdk_getOutputData(0, 0, 0);
			if (data == null) {
				m_jniCallbackHandler.Notify_callback(0, getString(R.string.msg_out_of_memory));
				return;
			}
				
			// FOR CHAR
			if (depth <= 8) {
				// One byte per pixel in row order, so index equals y * width + x.
				int index = 0;

				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++, index++) {
						int value = data[index]; // signed byte value
						if (m_invertedImage)
							value = 255 - value;
						// Masking maps the signed byte back to 0..255. A stored 200 reads as -56
						// and masks to 200. Inverted, 255 - (-56) = 311, which masks to 55, the
						// same as 255 - 200.
						value = value & 0xff;         // convert any negative value to a positive integer
						// The gray value goes into red, green and blue with full alpha, so 200
						// becomes 0xFFC8C8C8.
						int rgb = (0xFF << 24) | (value << 16) | (value << 8) | value;
						bitmap.setPixel(x, y, rgb);
					}
				}
			} else if (depth <= 16) { // FOR SHORT
				// Scales samples down to 8 bits. At depth 12 the shift is 4, so 4095 becomes 255.
				// Each sample takes two bytes.
				int rightShiftBits = depth - 8;
				int index = 0;
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++, index += 2) {
						int value = Bytes2Short.byteArrayToInt(data, index);
						value >>= rightShiftBits;
						if (m_invertedImage)
							value = 255 - value;
						int rgb = (0xFF << 24) | (value << 16) | (value << 8) | value;
						bitmap.setPixel(x, y, rgb);
					}
				}
			}
		} else { // handle the color image
			// Bytes per pixel come from the buffer size by integer division. A 512x512 image with
			// 786432 bytes gives 3.
			byte data[] = m_dicomImage.sdk_getOutputData(8, 0, 0); // output to RGB888
			int bpp = (int) (data.length / (width * height));  // bytes per pixel
			
			// A bpp of 3 reads RGB triplets. The other branches apply only when the buffer has one
			// byte per pixel, and the reported depth chooses among them.
			if (bpp == 3) { // 24 bpp, RGB888
				int index=0;
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++, index += 3) {
						int color = Bytes2Short.byteArrayToColor(data, index);
						bitmap.setPixel(x, y, color);
					}
				}
			} else if (depth == 16 && bpp == 1) { // 16 bpp, RGB565
				int index = 0;
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++, index += 2) {
						int color = Bytes2Short.byteArrayTo565(data, index);
						bitmap.setPixel(x, y, color);
					}
				}
			} else if (depth == 24 && bpp == 1) { // 24 bpp, Gray/RGB888
				int index = 0;
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++, index = index + 3) {
						int color = Bytes2Short.byteArrayToColor(data, index);
						bitmap.setPixel(x, y, color);
					}
				}
			} else if (depth == 32 && bpp == 1) { // 32 bpp, ARGB8888
				int index = 0;
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++, index = index + 4) {
						int color = Bytes2Short.byteArrayToTrueColor(data, index);
						bitmap.setPixel(x, y, color);
					}
				}
			}
		}
		
		m_imageView.setImageBitmap(bitmap);
		// For example "Image size: 512x512  Bit depth: 12", followed by the min and max and, if a
		// window is set, its width and centre.
		String str = "Image size: " + width + "x" + height + "  Bit depth: " + depth;
		if (minMax != null)
			str += "\nMin: " + (int)minMax[0] + "  Max: " + (int)minMax[1];
		if (hasWindow)
			str += "  Width: " + (int)window[1] + "  Center: " + (int)window[0];
		m_jniCallbackHandler.Notify_callback(1, str);
		
		// Zoom is reset only for a newly opened image, so edits and windowing keep the user's
		// zoom.
		if (!refresh) {
			m_imageView.setZoom(1);
		}
		
		updateSpinner(false);
	}

	/**
	 * A drag of dx=10, dy=-5 calls setWindowLevel(5, -10). The level rises by 5 and the width by
	 * 10, so an upward drag raises the level and a rightward drag widens the window.
	 */
	public void onWindowing(int dx, int dy) {
		setWindowLevel(-dy, -dx);
	}

	/**
	 * All three pass through to the handler created in setupGUIs.
	 */
	public String[] getDataset() { return m_jniCallbackHandler.getDataset(); }
	public ArrayList<?> getServiceLog() { return m_jniCallbackHandler.getServiceLog(); }
	public ArrayList<?> getWorklist() { return m_jniCallbackHandler.getWorklist(); }

	public HashMap<Integer, String> getDictionary() {
		// Can return null when the work list page has no fragment in mFragments.
		DicomWorkList fragment = (DicomWorkList) mFragments.get(DicomWorkListIdx);
		return fragment != null ? fragment.getDictionary() : null;
	}

	public void OnOpModeChanged(int opm) {
		// Mode 1 (windowing) turns page swiping off; any other mode turns it back on.
		boolean stop = opm == 1; // windowing mode
		if (stop) {
			m_pageSwipeOn = false;
			m_jniCallbackHandler.Notify_callback(0, getString(R.string.msg_windowing));
		} else {
			m_pageSwipeOn = true;
			m_jniCallbackHandler.Notify_callback(0, getString(R.string.msg_windowing_off));
		}
	}
	
	public boolean getServiceStatus() {
		return m_jniCallbackHandler.getServiceStatus();
	}
	
	/**
	 * The handler's service status decides whether this request stops or starts the service.
	 */
	public void toggleSCPService() {
		if (m_jniCallbackHandler.getServiceStatus()) { // stop it
			sendThreadRequest(EActions.EAction_Service, GLUE);	
		} else { // start SCP service
			sendThreadRequest(EActions.EAction_Service, StartStr);
		}
	}
	
	public int getSCPPort() { return m_scpPort; }
	/**
	 * Runs on the calling thread and blocks it. It stops the service on the old port, waits for
	 * the handler to report it stopped, then saves the new port and starts again.
	 */
	public void setSCPPort(int port) { // stop the service or restart with a new port
		if (port == m_scpPort) {
			m_jniCallbackHandler.Notify_callback(0, getString(R.string.msg_portNoChange));
			return;
		}

		// Stop flag 1 with the current port. GLUE is passed in place of the folder.
		DicomAPIs.sdk_startStoreSCP(getString(R.string.ae_name), GLUE, m_scpPort, 1);
		
		// Sleeps at most four times, 2 seconds each (count 1 to 4), so it gives up after about 8
		// seconds.
		int count = 1;
		while (m_jniCallbackHandler.getServiceStatus()) {
			try { Thread.sleep(2000); } catch (InterruptedException e) { e.printStackTrace(); }
			if (count++ > 3) break;
		}
		
		if (m_jniCallbackHandler.getServiceStatus()) {
			m_jniCallbackHandler.Notify_callback(0, getString(R.string.msg_fail2StopService));
			return;
		}
		
		// The port changes only after the stop is confirmed. No range check is made here; the
		// start request replaces an out-of-range port with the default.
		m_scpPort = port;
		userSettings(false, new String[] {m_remoteAE, m_remoteIP, EmptyStr + m_remotePort, EmptyStr + m_scpPort});
		sendThreadRequest(EActions.EAction_Service, StartStr);
	}
	
	/**
	 * Returns true for every id, including ones it does not handle.
	 */
	public boolean onImageContextMenuClick(int id) {
		switch(id) {
		default: break;
		case R.id.action_invert:   invertImage(); 	break;

		// zoom commands
		case R.id.action_zoom2fit: zoomImage(0); 	break;
		case R.id.action_zoom121:  zoomImage(1); 	break;

		// orientation commands
		case R.id.action_flipH:    flipImage(1, 0); break;
		case R.id.action_flipV:    flipImage(0, 1);	break;
		case R.id.action_rotate:   rotateImage(); 	break;

		// annotation and windowing commands
		case R.id.action_add_annot:    
		{
			m_imageView.addBubble("new annot");
			break;
		}
		case R.id.action_windowing_on: {
			m_imageView.setOpMode(1);
			break;
		}

		case R.id.action_windowing_off: {
			m_imageView.setOpMode(0);
			break;
		}

		// push to PACS server
		case R.id.action_push:     
			// Pushing needs the user's confirmation. The message shows the remote fields as they
			// are now.
			String message = "Are you sure want to push the image to " + m_remoteIP + " - AE title " + m_remoteAE + "?"; 
			ShowConfirmDialog(EActions.EAction_Push, message, null);
			break;
		}

		return true;
	}
	
	/**
	 * index is a menu item id. srcFilename is the work list entry's path.
	 */
	public boolean onWorkListContextMenuClick(int index, String srcFilename) {
		if (index == R.id.action_worklist_open) {
			m_invertedImage = false;
			loadImage(srcFilename, false);
		} else if (index == R.id.action_worklist_send) {
			String message = "Are you sure want to push the image to " + m_remoteIP + " - AE title " + m_remoteAE + "?"; 
			ShowConfirmDialog(EActions.EAction_WorkList_Push, message, srcFilename);
		} else if (index == R.id.action_worklist_delete) {
			String message = "Are you sure want to remove " + 
					srcFilename.substring(srcFilename.lastIndexOf(File.separator) + 1) + " image from the worklist?"; 
			ShowConfirmDialog(EActions.EAction_WorkList_Delete, message, srcFilename);
		}

		return true;
	}

	// op: 7 = service started, 9 = service stopped, 10 = image received
	public void onServiceStatusChange(int op, String filename)
	{
		// Codes 7 and 9 swap the service tab icon between the on and off indicators.
		if (op == 7 || op == 9) 
		{
			TextView textView = (TextView) mTabHost.getTabWidget().getChildTabViewAt(DicomSCPSVRIdx).findViewById(android.R.id.title);
			int icon = op == 7 ? android.R.drawable.button_onoff_indicator_on : android.R.drawable.button_onoff_indicator_off;
			textView.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
		}

		DicomService fragment = (DicomService) mFragments.get(DicomSCPSVRIdx);
		// The service page is updated only when it has its list adapter.
		if (fragment != null && fragment.getAdapter() != null) {
			if (op == 7) {
				fragment.getPortView().setTextColor(getResources().getColor(R.color.androidgreen));
				fragment.getPortView().setText(EmptyStr + m_scpPort);
				fragment.getServiceButton().setText(getString(R.string.lbl_stop));
			} else if (op == 9) {
				fragment.getPortView().setTextColor(Color.RED);
				fragment.getServiceButton().setText(getString(R.string.lbl_start));
			}
			
			ListViewAdapter la = fragment.getAdapter();
			if (la != null) la.notifyDataSetChanged();
		}
		
		// a new image was received, add it to the work list
		if (op == 10) {
			// "Received DICOM file: " plus a path becomes the path alone, which is then queued for
			// a work list add.
			filename = filename.replace(PREFIX, EmptyStr);
			sendThreadRequest(EActions.EAction_WorkList, filename);
		}
	}

	/**
	 * Adds one file to the work list on a worker thread.
	 */
	public void onReceiveNewImage(String filename) {
		sendThreadRequest(EActions.EAction_WorkList, filename);
	}

	public void onUpdateDatasetTable()
	{
		String[] tags = getDataset();
		// Hands the handler's current dataset to the tags page, if it exists.
		DicomTags fragment = (DicomTags) mFragments.get(DicomTagIdx);
		if (fragment != null) {
			fragment.populateData(tags);
		}		
	}

	public void onUpdateWorkList(DicomWorkListEntry entry) 
	{
		DicomWorkList fragment = (DicomWorkList) mFragments.get(DicomWorkListIdx);
		if (fragment != null) {
			fragment.updateWorklist(entry);
		}
	}

	// switch to the image tab
	private void selectImageTab() {
		mTabHost.setCurrentTab(DicomImageIdx);
	}

	/**
	 * Each edit below changes the native image or the inversion flag, then redraws through
	 * refreshImage, which needs an image to be loaded.
	 */
	private void invertImage() {
		m_invertedImage = !m_invertedImage;
		refreshImage();
	}
	
	private void rotateImage() {
		// Turns the image by -90 degrees on each call.
		m_dicomImage.sdk_rotateImage(-90);
		refreshImage();
	}
	
	private void flipImage(int flipH, int flipV) {
		m_dicomImage.sdk_flipImage(flipH, flipV);
		refreshImage();
	}

	private void zoomImage(int ratio) {
		// 0 resets the view to fit; any other value is passed on as the zoom factor.
		if (ratio == 0) {
			m_imageView.resetZoom();
		} else {
			m_imageView.setZoom(ratio);
		}
	}

	// caution: change window level might take a while
	private void setWindowLevel(int dLevel, int dWidth) {
		double[] window = new double[]{0, 0};
		m_dicomImage.sdk_getWindow(window); // get the current window leveling
		double wLevel = window[0] + dLevel; // change the level
		double wWidth = window[1] - dWidth; // change the width
		if (wWidth < 1) {
			wWidth = 1;                     // width never below 1
		}

		m_dicomImage.sdk_setWindow(wLevel, wWidth);
		refreshImage();
	}
	
	/**
	 * A refresh skips the file load and redraws the current native image.
	 */
	private void refreshImage() {
		loadImage(null, true);
	}
	
	private void pushCurrentImage(String remoteIP, String remoteAE, int remotePort)
	{
		// Stops when the IP or AE title is empty or the port is 0, and reports msg_noIP_Port
		// instead.
		if (remoteIP.length() == 0 || remoteAE.length() == 0 || remotePort == 0) {
			m_jniCallbackHandler.Notify_callback(0, getString(R.string.msg_noIP_Port));
			return;
		}

		m_dicomImage.sdk_pushImage(remoteIP, remoteAE, remotePort);
	}
	
	private void pushWorkListImage(String image, String remoteIP, String remoteAE, int remotePort)
	{
		if (remoteIP.length() == 0 || remoteAE.length() == 0 || remotePort == 0) {
			m_jniCallbackHandler.Notify_callback(0, getString(R.string.msg_noIP_Port));
			return;
		}
		
		// Unlike pushCurrentImage, this sends the file at the given path, not the loaded image.
		DicomAPIs.sdk_pushWorkListImage(image, remoteIP, remoteAE, remotePort);
	}
	
	private void doEcho(String remoteIP, String remoteAE, int remotePort)
	{
		if (remoteIP.length() == 0 || remoteAE.length() == 0 || remotePort == 0) {
			m_jniCallbackHandler.Notify_callback(0, getString(R.string.msg_noIP_Port));
			return;
		}
		
		// Sends a DICOM echo to test the peer. Results come back through the native side.
		DicomAPIs.sdk_echoPeer(remoteIP, remoteAE, remotePort);
	}

	// ------------ UTILITY METHODS ----------------------
	private void init(Bundle bundle)
	{
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// With four pages, a limit of 4 keeps the other three alive while offscreen, so their
		// fragments stay live in mFragments.
		mViewPager.setOffscreenPageLimit(4);

		mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);
		m_pageSwipeOn = true;

		// block page swiping on the image tab while windowing
		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch, so the pager cannot swipe while windowing on
				// the image tab.
				return mTabHost.getCurrentTab() == DicomImageIdx && !m_pageSwipeOn;
			} 
		});
		
		if (bundle != null) {
			String key = getString(R.string.setting_remoteae);
			m_remoteAE = bundle.getString(key);
			
			key = getString(R.string.setting_remoteip);
			m_remoteIP = bundle.getString(key);
			
			key = getString(R.string.setting_remoteport);
			// getInt gives 0 for a missing key. onSaveInstanceState always writes both ports,
			// falling back to the defaults when one is 0.
			m_remotePort = bundle.getInt(key);

			key = getString(R.string.setting_scpport);
			m_scpPort = bundle.getInt(key);
			
			if (bundle.containsKey(INVERT_IMAGE)) {
				m_invertedImage = bundle.getBoolean(INVERT_IMAGE);
			}

			if (bundle.containsKey(IMAGE_HANDLE) && bundle.containsKey(IMAGE_NAME)) {
				// A native handle is valid only in the process that saved it. When the system has
				// ended the app in the background, the file is loaded again.
				long handle = bundle.getLong(IMAGE_HANDLE);
				// A saved process id that differs from the current one means the app was
				// restarted, so the file is opened again by its name.
				if (bundle.getInt(IMAGE_PROCESS) != android.os.Process.myPid())
					handle = DicomAPIs.loadDicomImage(bundle.getString(IMAGE_NAME));
				// If that reload fails the handle is 0. No image is restored, and the saved tags
				// are dropped with it.
				if (handle != 0) {
					m_dicomImage = new DicomAPIs(handle, bundle.getString(IMAGE_NAME));
					if (bundle.containsKey(IMAGE_TAGS)) {
						m_dicomTags = bundle.getStringArray(IMAGE_TAGS);
					}
				}
			}
		} else {
			// On a first run there is no settings file, so the blanks stay. parseInt("") then
			// throws, giving ports 104 and 3888 with an empty AE title and IP.
			String[] params = new String[] {EmptyStr, EmptyStr, EmptyStr, EmptyStr};
			userSettings(true, params);
			try {
				m_remoteAE = params[0];
				m_remoteIP = params[1];
			
				m_remotePort = Integer.parseInt(params[2]);
				m_scpPort    = Integer.parseInt(params[3]);
			} catch (Exception e) {
				m_remotePort = DEFAULTSCUPORT;
				m_scpPort = DEFAULTSCPPORT;
			}
		}
	}

	/**
	 * The one-time part runs while m_imageView is null. It returns early if the image page has no
	 * views yet, so a later call can try again. After it, any loaded image is redrawn.
	 */
	public void setupGUIs()
	{
		if (m_imageView == null) {
			DicomImage fragment = (DicomImage) mFragments.get(DicomImageIdx);
			if ((m_imageView = fragment.getImageView()) == null)
				return;
			
			if ((m_info = fragment.getTextView()) == null)
				return;

			m_info.setTextSize(10);
			m_info.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
			m_spinner = fragment.getSpinner();
			m_jniCallbackHandler = new DicomNotify(m_info);
			// The handler is registered with the native side before the service and work list
			// requests below, so their callbacks have a target.
			DicomAPIs.DicomSetDataHandler(m_jniCallbackHandler);
			sendThreadRequest(EActions.EAction_Service, StartStr); // start the Store SCP
			sendThreadRequest(EActions.EAction_WorkList, null);    // show the existing work list
			if (m_dicomTags != null) {
				m_jniCallbackHandler.setDataset(m_dicomTags);
			}
			
			// Cleared so a later call cannot apply the restored dataset again.
			m_dicomTags = null;
		}

		if (m_imageView != null && m_dicomImage != null) {
			refreshImage();
		}
	}

	private void setupActionBars()
	{
		// Each fragment is added just before its tab, so addTab finds the entry for its position
		// already in mFragments.
		mFragments.add(DicomImage.newInstance(null));
		mTabsAdapter.addTab(mTabHost.newTabSpec(DICOM_IMAGE_TAG).setIndicator(EmptyStr), DicomImage.class, null);
		mFragments.add(DicomTags.newInstance(null));
		mTabsAdapter.addTab(mTabHost.newTabSpec(DICOM_DATA_TAG).setIndicator(EmptyStr), DicomTags.class, null);
		mFragments.add(DicomWorkList.newInstance(null));
		mTabsAdapter.addTab(mTabHost.newTabSpec(DICOM_WORK_LIST).setIndicator(EmptyStr), DicomWorkList.class, null);
		mFragments.add(DicomService.newInstance(null));
		mTabsAdapter.addTab(mTabHost.newTabSpec(DICOM_SCP_SVR).setIndicator(EmptyStr), DicomService.class, null);

		TabWidget widget = mTabHost.getTabWidget();
		// Styles each tab by its index. The first three get a scaled icon left of the text. The
		// service tab gets an off indicator above the text, which onServiceStatusChange swaps.
		for (int i = 0; i < widget.getTabCount(); i++) {
			View v = widget.getChildTabViewAt(i);
			TextView tv = (TextView) v.findViewById(android.R.id.title);
			tv.setPadding(0, 0, 0, 0);
			tv.setGravity(Gravity.CENTER_VERTICAL);

			switch(i) {
			default: break;
			case DicomImageIdx:  
			{
				tv.setText(R.string.tag_imageFragment);
				Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(android.R.drawable.ic_menu_gallery)).getBitmap();
				tv.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, TabIconSize, TabIconSize, true)), null, null, null);
				break;
			}
			case DicomTagIdx: 
			{
				tv.setText(R.string.tag_datasetFragment);
				Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(android.R.drawable.ic_menu_info_details)).getBitmap();
				tv.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, TabIconSize, TabIconSize, true)), null, null, null);
				break;
			}
			case DicomWorkListIdx: {
				tv.setText(R.string.tag_worklistFragment);
				Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(android.R.drawable.ic_menu_agenda)).getBitmap();
				tv.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, TabIconSize, TabIconSize, true)), null, null, null);
				break;
			}
			case DicomSCPSVRIdx: 
				tv.setText(R.string.tag_serviceFragment);
				tv.setCompoundDrawablesWithIntrinsicBounds(0, android.R.drawable.button_onoff_indicator_off, 0, 0);
				break;
			}
		}
	}
	
	/**
	 * Compares the text from the last dot onward with ".dcm" exactly. "scan.v2.dcm" matches;
	 * "SCAN.DCM" does not, because the test is case-sensitive.
	 */
	private boolean isDCMFile(String name) {
		return name.substring(name.lastIndexOf("."), name.length()).contentEquals(".dcm");
	}

	/**
	 * Walks dir recursively and appends the absolute path of every matching file, in listFiles
	 * order, descending into each subfolder as it is reached.
	 */
	private void getDCMFiles(ArrayList<String> resultList, String dir) {
		File directory = new File(dir);
		File[] fList = directory.listFiles();
		for (int i = 0; i < fList.length; i++) {
			if (fList[i].isFile() && isDCMFile(fList[i].getAbsolutePath())) {
				resultList.add(fList[i].getAbsolutePath());
			} else if (fList[i].isDirectory()) {
				getDCMFiles(resultList, fList[i].getAbsolutePath());
			}
		}
	}
	
	/**
	 * A null filename scans the app's data folder and feeds each .dcm file found to the native
	 * work list. Any other value adds just that file.
	 */
	private void populateWorkList(String filename) {
		if (filename == null) {
			PackageManager m = getPackageManager();
			String s = getPackageName();
			String dataDir;
			try {
				PackageInfo p = m.getPackageInfo(s, 0);
				dataDir = p.applicationInfo.dataDir;
			} catch (PackageManager.NameNotFoundException e) {
				// Falls back to the activity's own application info when the package lookup fails.
				dataDir = getApplicationInfo().dataDir;
			}

			ArrayList<String> result = new ArrayList<String>();
			getDCMFiles(result, dataDir);
			for (int i = 0; i < result.size(); i++)
				DicomAPIs.sdk_getWorkList(result.get(i));
		} else {
			DicomAPIs.sdk_getWorkList(filename);
		}
	}
	
	public void deleteWorklistEntry(String filename) {
		// Asks the work list page, if it exists, to drop the entry.
		DicomWorkList fragment = (DicomWorkList) mFragments.get(DicomWorkListIdx);
		if (fragment != null) {
			fragment.deleteWorkListEntry(filename);
		}
	}
	
	/**
	 * With getSettings false, it writes the four values in settings. With true, it fills the
	 * caller's array from the file. IO errors are swallowed, which leaves the caller's defaults in
	 * place.
	 */
	private void userSettings(boolean getSettings, String[] settings)
	{
		try {
			if (getSettings == false) {
				if (settings == null || settings.length != 4)
					return;

				// The old file is removed, then written again in full.
				getBaseContext().deleteFile(USERSETTINGS);
				FileOutputStream fos = getBaseContext().openFileOutput(USERSETTINGS, MODE_PRIVATE);
				String rawString = settings[0].trim() + GLUE + settings[1].trim() + GLUE + settings[2].trim() + GLUE + settings[3].trim() + GLUE;
				byte[] dataString = rawString.getBytes("UTF-8");
				fos.write(dataString);
				fos.close();
			} else {
				// A single read of at most 512 bytes. Any further content is not read.
				byte[] dataString = new byte[512];
				FileInputStream fis = getBaseContext().openFileInput(USERSETTINGS);
				if (fis == null)
					return;
				
				fis.read(dataString);
				fis.close();

				// Unused buffer bytes decode as NUL characters after the last GLUE. They fall into
				// a fifth part, which is ignored.
				String info = new String(dataString, "UTF-8");
				if (info.contains(GLUE) == false)
					return;
				
				String[] parts = info.split(GLUE);
				// A file with fewer than four parts leaves the caller's array as it was.
				if (parts != null && parts.length >= 4) {
					settings[0] = parts[0]; // AE title
					settings[1] = parts[1]; // IP Address
					settings[2] = parts[2]; // port
					settings[3] = parts[3]; // SCP port
				}
			}
		} catch (IOException e) {
			e.printStackTrace(); // no need to report the error message
		}
	}

	/**
	 * about 1 shows the about HTML with only an OK button. about 0 shows AE, IP and port fields
	 * filled from the fields, with OK to save, Cancel, and a Test Connection button that keeps the
	 * dialog open.
	 */
	private void ShowDicomSettingDialog(final String title, final int about)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final LinearLayout lila1 = new LinearLayout(this); lila1.setOrientation(LinearLayout.VERTICAL);
		lila1.setBackgroundColor(Color.BLACK);
		builder.setTitle(title);
		
		final TextView about_text = new TextView(this);
		final TextView texAET = new TextView(this);
		final EditText editAET = new EditText(this);

		final TextView texIP = new TextView(this);
		final EditText editIP = new EditText(this);

		final TextView texPort = new TextView(this);
		final EditText editPort = new EditText(this);

		if (about == 1) {
			lila1.addView(about_text);
			about_text.setTextColor(Color.WHITE);
			about_text.setText(Html.fromHtml(getString(R.string.about_details)));
		} else {
			editAET.setBackgroundColor(Color.DKGRAY);
			editIP.setBackgroundColor(Color.DKGRAY);
			editPort.setBackgroundColor(Color.DKGRAY);

			texAET.setTextColor(Color.WHITE); texAET.setPadding(5, 5, 5, 5);
			texIP.setTextColor(Color.WHITE); 
			texIP.setPadding(5, 5, 5, 5);
			texPort.setTextColor(Color.WHITE);
			texPort.setPadding(5, 5, 5, 5);
			
			editPort.setInputType(InputType.TYPE_CLASS_NUMBER);
			texAET.setText(getString(R.string.setting_remoteae));
			texIP.setText(getString(R.string.setting_remoteip));
			texPort.setText(getString(R.string.setting_remoteport));
			lila1.addView(texAET);
			lila1.addView(editAET);
			lila1.addView(texIP);
			lila1.addView(editIP);
			lila1.addView(texPort);
			lila1.addView(editPort);

			if (m_remoteAE != null) {
				editAET.setText(m_remoteAE);
				editAET.setSelection(m_remoteAE.length());
			} else {
				editAET.setText(EmptyStr);
			}
			if (m_remoteIP != null) {
				editIP.setText(m_remoteIP);
			} else {
				editIP.setText(EmptyStr);
			}
			// A zero port is set to 104 in the field as well as in the form.
			if (m_remotePort == 0) {
				m_remotePort = DEFAULTSCUPORT;
			}
			editPort.setText(EmptyStr + m_remotePort);
		}
		
		builder.setView(lila1);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (about == 0) {
					m_remoteAE = editAET.getText().toString().trim();
					m_remoteIP = editIP.getText().toString().trim();
					
					// A port that cannot be parsed becomes 104. The SCP port is saved unchanged.
					try { m_remotePort = Integer.parseInt(editPort.getText().toString()); }
					catch(Exception e) { m_remotePort = DEFAULTSCUPORT; }
					userSettings(false, new String[] {m_remoteAE, m_remoteIP, EmptyStr + m_remotePort, EmptyStr + m_scpPort});
				}
			}
		});

		if (about == 0) {
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			// This placeholder listener is replaced after show. A listener set here would let the
			// dialog close on click.
			builder.setNeutralButton(getString(R.string.test_connection), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
		}

		AlertDialog myDialog = builder.create();
		myDialog.show();
		
		// override the test connection button so the dialog stays open
		myDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String aeTitle = editAET.getText().toString().trim();
				String ipAddr = editIP.getText().toString().trim();
				int port = 0;
				try { port = Integer.parseInt(editPort.getText().toString()); } 
				catch(Exception e) {}
				
				// Checks the typed values, not the saved ones. Nothing is saved by a test.
				if (aeTitle.length() == 0 || ipAddr.length() == 0 || port == 0) {
					m_jniCallbackHandler.Notify_callback(0, getString(R.string.msg_noIP_Port));
				} else {
					// IP first, then AE title, then port, which is the order the
					// EAction_TestConnection branch splits them in.
					String payload = ipAddr + GLUE + aeTitle + GLUE + EmptyStr + port;
					sendThreadRequest(EActions.EAction_TestConnection, payload);
				}
			}
		});

		// Makes links in the about text respond to taps.
		about_text.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void showOpenImageDialog()
	{
		// The chooser opens once both permissions are granted. They are asked one at a time, since
		// a request made while another one shows comes back empty.
		if (isReadStoragePermissionGranted() && isWriteStoragePermissionGranted()) {
			// The file is picked through ACTION_GET_CONTENT, and the result arrives in
			// onActivityResult under request code 4.
			Intent target = new Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT);
			Intent intent = Intent.createChooser(target, "Select a DICOM file");
			startActivityForResult(intent, 4);
		}
	}
	
	/**
	 * act chooses what OK does. params carries the path for the work list actions and is unused
	 * for EAction_Push.
	 */
	private void ShowConfirmDialog(final EActions act, String prompt, final String params)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.confirm_title));
		builder.setMessage(prompt);

		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) { }
		});
		
		// set up the OK button
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (act == EActions.EAction_WorkList_Push) {
					File file = new File(params);
					// For a folder, every .dcm file under it is pushed, each on its own thread.
					if (file.isDirectory()) {
						ArrayList<String> result = new ArrayList<String>();
						getDCMFiles(result, params);
						for (int i = 0; i < result.size(); i++) sendThreadRequest(act, result.get(i));
					} else {
						sendThreadRequest(act, params);
					}
				} else if (act == EActions.EAction_Push) {
					// The push reads the remote fields when its thread runs, not when the dialog
					// was shown.
					sendThreadRequest(EActions.EAction_Push, null);
				} else if (act == EActions.EAction_WorkList_Delete) {
					// Runs right away on the UI thread, with no worker thread.
					deleteWorklistEntry(params);
				}
			}
		});

		builder.show();
	}
	
    // storage permission is requested at runtime on Android 6 to 10; Android 11+ needs none
    public  boolean isReadStoragePermissionGranted() {    
    	// Returns false when it has just asked for the permission, so the user has to choose load
    	// again after granting it. Request codes 3 (read) and 2 (write) are matched in
    	// onRequestPermissionsResult.
    	if (Build.VERSION.SDK_INT >= 30) { // no need for Android +11
    		return true;
    	} else if (Build.VERSION.SDK_INT >= 23) {
			if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
	            return true;
	        } else {
	            requestPermissions(new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
	            return false;
	        }
    	} else {
    		return true;
    	}
    }
    
	// on Android 11+ the file is picked through the system chooser instead
	public  boolean isWriteStoragePermissionGranted() {
    	if (Build.VERSION.SDK_INT >= 30) { // Android 11+
            return true;
    	} else if (Build.VERSION.SDK_INT >= 23) {
			if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
	            return true;
	        } else {
	            requestPermissions(new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
	            return false;
	        }
    	} else {
    		return true;
    	}
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// Only code 4, the chooser started in showOpenImageDialog, is handled, and only when a
		// file was picked.
		if (requestCode == 4 && resultCode == RESULT_OK) {
			if (data != null) {
				Uri uri = data.getData();
				// The content URI is copied to a file because loadImage takes a path. The copy
				// stays while it is the loaded image, which sdk_pushImage sends from its file.
				String fileName = getCacheDir() + File.separator + "mobiledicom" + ThreadLocalRandom.current().nextInt();
				File tmpFile = new File(fileName);
				try {
					InputStream stream = getContentResolver().openInputStream(uri);
					if (write2tmp(stream, tmpFile)) {
						loadImage(fileName, false);
					}
				} catch(Exception e) {
					showMessage(getString(R.string.msg_failed_to_open), Toast.LENGTH_LONG);
				}
				// The copy is removed when loading left no image, either because the load failed
				// or because the copy could not be written.
				if (tmpFile.exists() && m_dicomImage == null) tmpFile.delete();
			}
		}
    }
  
	/**
	 * Copies the stream into tmpFile. It returns true on success and false after any IO error.
	 * Both streams are closed by try-with-resources.
	 */
	private boolean write2tmp(InputStream is, File tmpFile) {
        try (InputStream in = is; OutputStream out = new FileOutputStream(tmpFile)) {
            // A 16 MiB buffer is allocated on every call.
            byte[] buf = new byte[16 * 1024 * 1024];
            int len;
            while((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            is.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Codes 3 and 2 match the read and write requests. A denial shows a toast naming the
        // permission.
        switch (requestCode) {
            case 3:{
                // A request that was cancelled comes back with empty arrays.
                if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED){
            		showMessage("May not work properly due to no permission with " + permissions[0], Toast.LENGTH_LONG);
                }
                break;
            }

            case 2:{
                if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED){
            		showMessage("May not work properly due to no permission with " + permissions[0], Toast.LENGTH_LONG);
                }
                break;
            }
        }
    }
    
    private void showMessage(String message, int duration) {
		Toast.makeText(this, message, duration).show();
    }

    /**
     * Loads the chosen file's path and hides the dialog. The callback that takes a folder and a
     * name does nothing.
     */
    private FileChooserDialog.OnFileSelectedListener onFileSelectedListener = new FileChooserDialog.OnFileSelectedListener() {
        @Override
        public void onFileSelected(Dialog source, File file) {
            loadImage(file.getAbsolutePath(), false);
            source.hide();
        }

        @Override
        public void onFileSelected(Dialog source, File folder, String name) {
        }
    };

	/**
	 * Does nothing before setupGUIs has found the spinner. Otherwise it posts the change to the UI
	 * thread, so it can be called from the worker threads that run loadImage.
	 */
	private void updateSpinner(boolean update)
	{
		if (m_spinner == null)
			return;
		m_spinnerTask = new AsyncSpin(m_spinner, update);
		runOnUiThread(m_spinnerTask);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Leaves the inflated menu unchanged and shown.
		return true;
	}
}
