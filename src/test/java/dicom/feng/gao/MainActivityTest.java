/*
 * Drives the whole MainActivity under Robolectric, with the native library and its Store SCP
 * running, through menus, context menus, dialogs, touch events and an external store client. Each
 * test launches the activity and waits until the service reports it is on; after each test the
 * activity is destroyed and the test waits until the service reports it is off. Native
 * notifications reach the main looper as posted messages, and Robolectric's looper runs nothing by
 * itself, so every check that follows native work polls through waitFor, which keeps idling the
 * looper. Device.linkNetwork runs before each launch so that the activity finds an IP address.
 */
package dicom.feng.gao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import pl.polidea.treeview.TreeViewList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Made absolute because the paths reach the native loader and the external store client, which
	 * do not share the test's working directory.
	 */
	static final File IMAGES = new File("src/test/resources/images").getAbsoluteFile();

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/**
	 * Gives the shadowed networks an address of this machine before each test, so the activity can
	 * show an IP rather than NOIPADDR.
	 */
	@Before
	public void linkNetwork() throws Exception {
		Device.linkNetwork();
	}

	/**
	 * Tests that never launch leave controller null and skip the teardown.
	 */
	@After
	public void finish() {
		if (controller != null) {
			controller.pause().stop().destroy();
			// Destroying the activity stops the listener only asynchronously; this waits for the
			// off state so that the next test starts from a stopped service.
			waitFor(() -> !activity.getServiceStatus());
		}
	}

	/**
	 * Runs main-looper tasks that are due within the next 50 ms of Robolectric's clock.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/**
	 * Polls the condition for up to 15 s of wall time, idling the looper between tries so that
	 * posted notifications are handled.
	 */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			// The real sleep gives native threads time to work, since idling the looper moves only
			// Robolectric's clock.
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		// Handles anything posted in the same pass that made the condition true.
		idle();
	}

	/**
	 * setup runs create, start and resume; the service flag comes from DicomNotify, which sets it
	 * on notification 7.
	 */
	private MainActivity launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		waitFor(() -> activity.getServiceStatus());
		return activity;
	}

	private void open(File file) {
		shadowOf(activity).clickMenuItem(R.id.action_loadImage);
		// The menu item starts a picker for a result; the test takes that request and answers it
		// with a file Uri, as a picker would.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
	}

	/**
	 * Returns null when the image view has no drawable, as after a failed load.
	 */
	private Bitmap shown() {
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable();
		return drawable == null ? null : drawable.getBitmap();
	}

	private String status() {
		return ((TextView) activity.findViewById(R.id.textInfo)).getText().toString();
	}

	/**
	 * 3888 is the listening port shown when no settings file exists.
	 */
	@Test
	public void startShowsFourTabsStartsTheStoreScpAndFillsTheWorkList() {
		launch();
		assertEquals(4, activity.<android.widget.TabWidget>findViewById(android.R.id.tabs).getTabCount());
		assertEquals("3888", ((TextView) activity.findViewById(R.id.textView4)).getText().toString());
	}

	@Test
	public void openImageShowsGreyAndColourImagesAndLoadsNothingThatIsNotDicom() {
		launch();
		open(new File(IMAGES, "grey8.dcm"));
		// Pixel (1,0) of the 8-bit image has sample 4, shown as the grey 0x040404.
		assertEquals(0xff000000 | 0x040404, shown().getPixel(1, 0));
		// For the 8-bit image the status line gives its size and depth and a window of width 256
		// and center 128.
		assertTrue(status(), status().contains("Image size: 8x8  Bit depth: 8") && status().contains("Width: 256  Center: 128"));

		open(new File(IMAGES, "grey16.dcm"));
		// The 16-bit image is 8 wide and 6 high.
		assertEquals(6, shown().getHeight());
		// A 12-bit image spans 0 to 4095 (2^12 - 1).
		assertTrue(status(), status().contains("Bit depth: 12") && status().contains("Min: 0  Max: 4095"));

		open(new File(IMAGES, "rgb.dcm"));
		assertEquals(0xff00ff00, shown().getPixel(0, 1));

		// A file that is not DICOM leaves nothing loaded, and the earlier colour image is cleared
		// from the view.
		open(new File(IMAGES, "../robolectric.properties"));
		assertFalse(activity.dicomImageLoaded());
		assertNull(shown());

		// Android 6 to 10: the chooser opens once the permissions are granted; a cancelled request is ignored
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
		try {
			// With SDK_INT set to 29, the click must record exactly one request, with code 3.
			shadowOf(activity).clickMenuItem(R.id.action_loadImage);
			assertEquals(3, shadowOf(activity).getNextStartedActivityForResult().requestCode);
			assertNull(shadowOf(activity).getNextStartedActivityForResult()); // one request at a time
			// Empty arrays, as a cancelled request gives, must start nothing and must not throw.
			activity.onRequestPermissionsResult(2, new String[0], new int[0]);
			shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			open(new File(IMAGES, "grey8.dcm"));
			assertEquals(8, shown().getWidth());
		} finally {
			// Restores the level the rest of the run expects, even when an assertion above fails.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
	}

	/** Chooses an item of the context menu that the view opens. */
	static void choose(View view, int itemId) {
		// showContextMenuForChild returns false when no menu is built; Robolectric shows a built
		// menu as an alert dialog whose list holds the MenuItems.
		assertTrue(view.getParent().showContextMenuForChild(view));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Matches by id, so the position of an item in the list does not matter.
			if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		// Reached only when no visible item has the id.
		fail("no menu item " + itemId);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Clicks a button of the latest alert dialog, then idles so the click's posted work runs.
	 */
	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	private View image() {
		return activity.findViewById(R.id.imageView);
	}

	/**
	 * Null when no toast has been shown since the last ShadowToast.reset.
	 */
	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Fills the settings dialog and presses the button. */
	private void settings(String ae, String ip, String port, int button) {
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		LinearLayout fields = (LinearLayout) shadowOf(dialog()).getView();
		((EditText) fields.getChildAt(1)).setText(ae);
		((EditText) fields.getChildAt(3)).setText(ip);
		((EditText) fields.getChildAt(5)).setText(port);
		press(button);
	}

	private static void storescu(File file, int port) throws Exception {
		// Runs the external store client, which must be on the PATH; inheritIO sends its output to
		// the test console, and a nonzero exit code fails the test.
		assertEquals(0, new ProcessBuilder("storescu", "127.0.0.1", "" + port, file.getPath()).inheritIO().start().waitFor());
	}

	private File[] received() {
		// Only .dcm names are taken, so the settings file in the same folder is skipped.
		return activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".dcm"));
	}

	/**
	 * Row 0 of the table is the title row that DicomNotify seeds; some later row must pair the
	 * PatientName tag name (column 2) with its value (column 5).
	 */
	@Test
	public void dataSetTabShowsTheTagsOfTheLoadedImage() {
		launch();
		open(new File(IMAGES, "grey8.dcm"));
		android.widget.TableLayout table = activity.findViewById(R.id.tagstable);
		assertEquals("Group", ((TextView) ((android.widget.TableRow) table.getChildAt(0)).getChildAt(0)).getText().toString());
		boolean patient = false;
		for (int i = 1; i < table.getChildCount(); i++) {
			android.widget.TableRow row = (android.widget.TableRow) table.getChildAt(i);
			patient |= ((TextView) row.getChildAt(2)).getText().toString().equals("PatientName")
					&& ((TextView) row.getChildAt(5)).getText().toString().equals("Doe^Jane");
		}
		assertTrue(patient);
	}

	/**
	 * The 16-bit image is 8 by 6, so a horizontal flip maps x to 7 - x and a vertical flip maps y
	 * to 5 - y.
	 */
	@Test
	public void imageContextMenuTransformsTheImage() {
		launch();
		// DicomImage builds no menu while nothing is loaded, so showContextMenuForChild returns
		// false.
		assertFalse("no menu without an image", image().getParent().showContextMenuForChild(image()));
		open(new File(IMAGES, "grey16.dcm"));
		Bitmap before = shown();
		choose(image(), R.id.action_flipH);
		assertEquals(before.getPixel(7, 0), shown().getPixel(0, 0));
		choose(image(), R.id.action_flipV);
		// After both flips (0,0) holds the old (7,5).
		assertEquals(before.getPixel(7, 5), shown().getPixel(0, 0));
		choose(image(), R.id.action_invert);
		// After both flips (3,3) holds the old (7 - 3, 5 - 3) = (4,2), and inversion turns its red
		// value r into 255 - r.
		assertEquals(255 - Color.red(before.getPixel(4, 2)), Color.red(shown().getPixel(3, 3)));
		choose(image(), R.id.action_rotate);
		// Rotation swaps the 8 by 6 bitmap to 6 wide and 8 high.
		assertEquals(6, shown().getWidth());
		assertEquals(8, shown().getHeight());

		float[] m = new float[9];
		choose(image(), R.id.action_zoom2fit);
		((ImageView) image()).getImageMatrix().getValues(m);
		// Zoom to fit scales the 6 by 8 bitmap by the smaller of viewWidth / 6 and viewHeight / 8,
		// so the whole image fits.
		assertEquals(Math.min(image().getWidth() / 6f, image().getHeight() / 8f), m[Matrix.MSCALE_X], 0.001);
		choose(image(), R.id.action_zoom121);
		((ImageView) image()).getImageMatrix().getValues(m);
		// One-to-one zoom resets the matrix scale to 1.
		assertEquals(1, m[Matrix.MSCALE_X], 0.001);
	}

	/**
	 * While windowing is on, a drag on the image changes the window, and the pager must not turn
	 * it into a swipe to another tab.
	 */
	@Test
	public void windowingDragChangesLevelAndWidthWithoutSwipingThePage() {
		launch();
		open(new File(IMAGES, "grey8.dcm"));
		choose(image(), R.id.action_windowing_on);
		// Op mode 1 is what DicomImage checks to show the off item instead of the on item.
		assertEquals(1, activity.getOpMode());
		assertEquals(activity.getString(R.string.msg_windowing), toast());

		View pager = activity.findViewById(R.id.pager);
		long t = SystemClock.uptimeMillis();
		// The events go to the pager, the view that would otherwise turn a horizontal drag into a
		// page change.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 140, 190, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 140, 190, 0));
		idle();
		// The drag moves 40 px right and 10 px up: width 256 + 40 = 296 and center 128 + 10 = 138.
		assertTrue(status(), status().contains("Width: 296  Center: 138"));
		// Tab 0 still shows, so the drag was not taken as a swipe.
		assertEquals(0, activity.<TabHost>findViewById(android.R.id.tabhost).getCurrentTab());

		choose(image(), R.id.action_windowing_off);
		assertEquals(0, activity.getOpMode());
		assertEquals(activity.getString(R.string.msg_windowing_off), toast());
	}

	@Test
	public void addAnnotationDrawsABubbleOnTheImage() {
		launch();
		open(new File(IMAGES, "grey8.dcm"));
		choose(image(), R.id.action_add_annot);
		// The whole image view is drawn into an offscreen bitmap, since the test reads the bubble
		// from the view's drawing rather than from the image bitmap.
		Bitmap drawn = Bitmap.createBitmap(image().getWidth(), image().getHeight(), Bitmap.Config.ARGB_8888);
		image().draw(new Canvas(drawn));
		int yellow = 0;
		for (int x = 0; x < drawn.getWidth(); x++)
			yellow += drawn.getPixel(x, drawn.getHeight() / 2 - 5) == Color.YELLOW ? 1 : 0;
		// More than 10 yellow pixels on the row 5 px above the middle show that a bubble was drawn
		// there.
		assertTrue(yellow > 10);
	}

	/**
	 * Push with no peer set only warns; the saved settings must survive a full restart of the
	 * activity.
	 */
	@Test
	public void settingsAreSavedAndReadBackAtStartAndPushNeedsThem() throws Exception {
		launch();
		open(new File(IMAGES, "grey8.dcm"));
		choose(image(), R.id.action_push);
		press(DialogInterface.BUTTON_POSITIVE);
		// The warning appears after the push is confirmed and is awaited rather than checked at
		// once.
		waitFor(() -> activity.getString(R.string.msg_noIP_Port).equals(toast()));

		settings("PACS", "127.0.0.1", "11112", DialogInterface.BUTTON_POSITIVE);
		// Four fields, each followed by the separator: the peer's AE title, IP and port, then the
		// listening port, which stays 3888.
		assertEquals("PACS@!@127.0.0.1@!@11112@!@3888@!@",
				new String(Files.readAllBytes(new File(activity.getFilesDir(), "Mobile_Dicom_Settings").toPath())));
		// Ends the first activity so the next launch reads the settings from the file; @After
		// finishes the second one.
		finish();

		launch();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		LinearLayout fields = (LinearLayout) shadowOf(dialog()).getView();
		assertEquals("PACS", ((EditText) fields.getChildAt(1)).getText().toString());
		assertEquals("127.0.0.1", ((EditText) fields.getChildAt(3)).getText().toString());
		assertEquals("11112", ((EditText) fields.getChildAt(5)).getText().toString());
	}

	@Test
	public void testConnectionEchoesThePeerOrAsksForTheSettings() {
		launch();
		// The neutral button echoes the peer without closing the dialog; the peer here is the
		// app's own listener.
		settings("ANY", "127.0.0.1", "3888", DialogInterface.BUTTON_NEUTRAL);
		waitFor(() -> ("Echo to ANY@127.0.0.1:3888 succeeded").equals(toast()));
		assertTrue(dialog().isShowing());

		// With an empty AE title the warning toast appears at once, with no wait, so no echo is
		// attempted.
		settings("", "127.0.0.1", "3888", DialogInterface.BUTTON_NEUTRAL);
		assertEquals(activity.getString(R.string.msg_noIP_Port), toast());
	}

	@Test
	public void aboutShowsTheAboutText() {
		launch();
		shadowOf(activity).clickMenuItem(R.id.action_about);
		TextView text = (TextView) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(0);
		// The first child of the about dialog's layout holds the text, which begins with the app's
		// name.
		assertTrue(text.getText().toString().startsWith("Mobile DICOM"));
	}

	@Test
	public void pushSendsTheCurrentImageToThePeer() {
		launch();
		// The peer is the app's own listener, so the pushed image comes back into its files
		// folder.
		settings("ANY", "127.0.0.1", "3888", DialogInterface.BUTTON_POSITIVE);
		open(new File(IMAGES, "grey8.dcm"));
		choose(image(), R.id.action_push);
		press(DialogInterface.BUTTON_POSITIVE);
		// Receiving the pushed image adds it to the work list, which started empty.
		waitFor(() -> activity.getWorklist().size() == 1);
		assertEquals(1, received().length);
		assertTrue(toast(), toast().startsWith("Sent "));
	}

	/**
	 * The port text is green and the button reads Stop while the service runs; they turn red and
	 * Start once it stops.
	 */
	@Test
	public void storeScpStartsStopsAndReceivesImagesIntoTheWorkList() throws Exception {
		launch();
		TextView port = activity.findViewById(R.id.textView4);
		TextView button = activity.findViewById(R.id.button2);
		assertFalse(((TextView) activity.findViewById(R.id.textView44)).getText().toString().equals(NetworkManager.NOIPADDR));
		assertEquals(activity.getResources().getColor(R.color.androidgreen), port.getCurrentTextColor());
		assertEquals(activity.getString(R.string.lbl_stop), button.getText().toString());

		// Clicking the button while the service is on stops it.
		button.performClick();
		waitFor(() -> !activity.getServiceStatus());
		assertEquals(Color.RED, port.getCurrentTextColor());
		assertEquals(activity.getString(R.string.lbl_start), button.getText().toString());
		button.performClick();
		waitFor(() -> activity.getServiceStatus());

		// The external client stores the colour image into the restarted listener.
		storescu(new File(IMAGES, "rgb.dcm"), 3888);
		waitFor(() -> activity.getWorklist().size() == 1);
		// The new work list entry takes its patient from the stored image and its path from the
		// received file.
		assertEquals("Roe^Richard", ((DicomWorkListEntry) activity.getWorklist().get(0)).getPatient());
		assertEquals(received()[0].getPath(), ((DicomWorkListEntry) activity.getWorklist().get(0)).getImage());
		// The last log entry comes from the received-file notification.
		assertTrue(activity.getServiceLog().get(activity.getServiceLog().size() - 1).toString().contains("Received DICOM file: "));
	}

	/**
	 * Both bad values give the same message: 1024 is outside the accepted range and "port" is not
	 * a number.
	 */
	@Test
	public void listeningPortChangesWithinItsRangeAndIsSaved() throws Exception {
		launch();
		View change = activity.findViewById(R.id.button1);
		for (String bad : new String[] {"1024", "port"}) {
			change.performClick();
			((EditText) shadowOf(dialog()).getView()).setText(bad);
			press(DialogInterface.BUTTON_POSITIVE);
			assertEquals(activity.getString(R.string.msg_empty_input), toast());
		}

		change.performClick();
		((EditText) shadowOf(dialog()).getView()).setText("3889");
		// The first press accepts the new value and the second one confirms the restart.
		press(DialogInterface.BUTTON_POSITIVE);
		press(DialogInterface.BUTTON_POSITIVE); // confirm
		// The listener restarts on the new port before the checks run.
		waitFor(() -> activity.getServiceStatus());
		assertEquals("3889", ((TextView) activity.findViewById(R.id.textView4)).getText().toString());
		// Only the last field of the settings file, the listening port, is expected to change.
		assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), "Mobile_Dicom_Settings").toPath())).endsWith("@!@3889@!@"));
		// A store sent to 3889 reaching the work list shows that the listener really moved.
		storescu(new File(IMAGES, "grey8.dcm"), 3889);
		waitFor(() -> activity.getWorklist().size() == 1);

		// Accepting the dialog again without changing the port leaves the listener as it is and
		// only shows a toast.
		change.performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.msg_portNoChange), toast());
	}

	/**
	 * Looks only at views the list has laid out, matching each row's level label by prefix, and
	 * gives -1 when no row matches.
	 */
	private int row(TreeViewList list, String text) {
		idle();
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.demo_list_item_level)).getText().toString().startsWith(text))
				return i;
		return -1;
	}

	/**
	 * A click on a tree row expands or collapses it; idling lets the list lay out its new rows.
	 */
	private void click(TreeViewList list, String text) {
		int i = row(list, text);
		list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
		idle();
	}

	@Test
	public void workListTreeGroupsImagesAndOpensSendsAndDeletesThem() throws Exception {
		// Two images and settings pointing at the app's own listener are put in place before
		// launch, so the startup scan finds both and sends come back to the app.
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		Files.copy(new File(IMAGES, "grey8.dcm").toPath(), new File(files, "a.dcm").toPath());
		Files.copy(new File(IMAGES, "grey16.dcm").toPath(), new File(files, "b.dcm").toPath());
		Files.write(new File(files, "Mobile_Dicom_Settings").toPath(), "ANY@!@127.0.0.1@!@3888@!@3888@!@".getBytes());
		launch();
		waitFor(() -> activity.getWorklist().size() == 2);
		activity.<TabHost>findViewById(android.R.id.tabhost).setCurrentTab(2);
		TreeViewList list = activity.findViewById(R.id.TreeView);
		assertEquals(0, row(list, "Mobile Dicom Work List"));
		assertEquals(2, list.getCount()); // root and the one patient
		click(list, "Doe^Jane");
		click(list, "Head");
		assertEquals(5, list.getCount()); // both series under the one study
		click(list, "Axial");
		click(list, "Head");
		assertEquals(3, list.getCount()); // collapsed
		click(list, "Head");
		// Reopening the study shows a.dcm without another click on its series, so the tree keeps
		// the series' expanded state.
		assertTrue(row(list, "a.dcm") > 0);

		// Opening from the work list loads the file into the image tab.
		choose(list.getChildAt(row(list, "a.dcm")), R.id.action_worklist_open);
		assertTrue(activity.dicomImageLoaded());
		assertEquals(8, shown().getWidth());

		// Switches back to the work list tab before its rows are used again.
		activity.<TabHost>findViewById(android.R.id.tabhost).setCurrentTab(2);
		choose(list.getChildAt(row(list, "a.dcm")), R.id.action_worklist_send);
		press(DialogInterface.BUTTON_POSITIVE);
		// The sent image comes back to the app's own listener and adds a third entry.
		waitFor(() -> activity.getWorklist().size() == 3);

		choose(list.getChildAt(row(list, "a.dcm")), R.id.action_worklist_delete);
		press(DialogInterface.BUTTON_POSITIVE);
		// Deleting removes the file from disk as well as its row from the tree.
		assertFalse(new File(files, "a.dcm").exists());
		assertEquals(-1, row(list, "a.dcm"));
	}

	@Test
	public void recreateKeepsImageTagsSettingsAndTab() {
		launch();
		settings("PACS", "127.0.0.1", "11112", DialogInterface.BUTTON_POSITIVE);
		open(new File(IMAGES, "grey8.dcm"));
		activity.<TabHost>findViewById(android.R.id.tabhost).setCurrentTab(1);
		// The data set is copied before the recreate so it can be compared afterwards.
		String[] tags = activity.getDataset();

		// Recreating within the same process keeps the retained image fragment and the native
		// image.
		controller.recreate();
		activity = controller.get();
		waitFor(() -> activity.getServiceStatus());
		// The loaded image is still shown after the recreate.
		assertEquals(8, shown().getWidth());
		assertTrue(java.util.Arrays.equals(tags, activity.getDataset()));
		assertEquals(1, activity.<TabHost>findViewById(android.R.id.tabhost).getCurrentTab());
		// the other tabs are filled again
		assertTrue(activity.<android.widget.TableLayout>findViewById(R.id.tagstable).getChildCount() > 1);
		assertEquals("3888", ((TextView) activity.findViewById(R.id.textView4)).getText().toString());
		assertEquals(0, row(activity.findViewById(R.id.TreeView), "Mobile Dicom Work List"));
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		assertEquals("PACS", ((EditText) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(1)).getText().toString());

		// the app comes back in a new process: the image is loaded again, not taken by the old handle
		Bundle saved = new Bundle();
		// Saves the state, ends the activity and changes the reported process id, so the next
		// activity sees the saved state as coming from another process.
		controller.saveInstanceState(saved);
		finish();
		ShadowProcess.setPid(android.os.Process.myPid() + 1);
		controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
		activity = controller.get();
		waitFor(() -> activity.getServiceStatus());
		assertEquals(8, shown().getWidth());
		Bundle again = new Bundle();
		controller.saveInstanceState(again);
		// A different image handle in the new saved state shows that the image was loaded again
		// from its file.
		assertNotEquals(saved.getLong(MainActivity.IMAGE_HANDLE), again.getLong(MainActivity.IMAGE_HANDLE));
	}

	/**
	 * Calls UIHandler.showMessage directly with each command code and checks the status text, the
	 * toasts, the work list and the service log.
	 */
	@Test
	public void uiHandlerDispatchesEachCommand() {
		launch();
		TextView status = activity.findViewById(R.id.textInfo);
		UIHandler handler = new UIHandler(status, activity);
		// Clears the toasts from launch, so the null check below sees only this handler's effect.
		ShadowToast.reset();
		handler.showMessage(1, "information");
		assertEquals("information", status.getText().toString());
		// Code 5 appends to the status text, while code 1 replaces it.
		handler.showMessage(5, " more");
		assertEquals("information more", status.getText().toString());
		handler.showMessage(0, "");
		// An empty text under code 0 shows no toast.
		assertNull(toast());
		handler.showMessage(0, "notice");
		assertEquals("notice", toast());
		// Four fields joined by the separator; the work list entry takes the fourth as its image
		// path.
		handler.showMessage(11, "P@!@S@!@R@!@/x.dcm");
		assertEquals("/x.dcm", ((DicomWorkListEntry) handler.getWorklist().get(0)).getImage());
		handler.showMessage(8, "log line");
		// A log entry is the text behind a prefix that ends with "] ".
		assertTrue(handler.getServiceLog().get(0).toString().endsWith("] log line"));
	}
}
