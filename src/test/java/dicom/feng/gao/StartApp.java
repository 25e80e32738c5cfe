/*
 * Runs MainActivity under Robolectric for a number of seconds while its Store SCP listens, so that
 * other DICOM tools can reach it, then saves a PNG screenshot of its window. The main looper is
 * idled in a loop because Robolectric runs posted UI work only when idled. Destroying the activity
 * at the end stops the listener.
 */
package dicom.feng.gao;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs MainActivity under Robolectric for -Dseconds (default 10) while its Store SCP
 * listens, then saves a screenshot of its window as target/screenshot.png.
 * mvn -q test -Dtest=StartApp -Dseconds=60
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void run() throws Exception {
		Device.linkNetwork();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Reads the -Dseconds system property; without it the run lasts 10 s.
		int seconds = Integer.getInteger("seconds", 10);
		System.out.println("Running for " + seconds + " s; the Store SCP listens on port " + controller.get().getSCPPort());
		long end = System.currentTimeMillis() + 1000L * seconds;
		while (System.currentTimeMillis() < end) {
			// Handles the notifications that the native threads post while the app runs.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View window = controller.get().getWindow().getDecorView();
		// The decor view holds the whole window, so drawing it into a bitmap of the same size
		// captures every tab's current view.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File file = new File("target/screenshot.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
		// Destroying the activity stops the Store SCP before the test ends.
		controller.pause().stop().destroy();
	}
}
