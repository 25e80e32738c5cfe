/*
 * Calls the DicomAPIs native wrapper directly, with a handler that records each notification as
 * "code text", covering image data, frames, windows, overlays, transforms, BMP output and the
 * network services. Each test loads an image into a native handle, queries and changes it, then
 * releases it; several checks depend on the order of calls, since each transform or window setting
 * changes what later reads return. The network test runs a Store SCP on its own thread and waits
 * on its notifications, since the start call returns only after the listener stops.
 */
package fenvolix.feng.gao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DicomAPIsTest {
	/**
	 * Absolute paths, because the native loader does not share the test's working directory.
	 */
	static final File IMAGES = new File("src/test/resources/images").getAbsoluteFile();

	/** What the native side reports, as "code text". */
	private final List<String> notes = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() {
		// The library must be loaded before any native call, and the handler registered before
		// loading an image so that the load's notifications are recorded.
		System.loadLibrary("mobileDICOMjni");
		DicomAPIs.DicomSetDataHandler(new DicomNotifications() {
			public void Notify_callback(int code, String what) { notes.add(code + " " + what); }
			public void IntData_callback(int handle, int w, int h) { }
			public void DoubleData_callback(int handle, double min, double max) { }
		});
	}

	/**
	 * Wraps the handle from loadDicomImage together with its path; a failed load gives handle 0.
	 */
	private static DicomAPIs load(String name) {
		String file = new File(IMAGES, name).getPath();
		return new DicomAPIs(DicomAPIs.loadDicomImage(file), file);
	}

	private boolean noted(String prefix) {
		// A synchronized list must be locked by hand while it is iterated, since native threads
		// may add notes at the same time.
		synchronized (notes) {
			for (String note : notes)
				if (note.startsWith(prefix))
					return true;
		}
		return false;
	}

	/**
	 * Polls up to 300 times, 20 ms apart, for at most about 6 s, and fails with every note
	 * recorded so far in the message.
	 */
	private void waitFor(String prefix) throws InterruptedException {
		for (int i = 0; i < 300 && !noted(prefix); i++)
			Thread.sleep(20);
		assertTrue(notes.toString(), noted(prefix));
	}

	@Test
	public void imageDataOfALoadedImage() {
		DicomAPIs grey = load("grey8.dcm");
		// Loading sends each data set row as code 4 with six fields joined by the separator that
		// DicomNotify splits on.
		assertTrue(noted("4 0010@!@0010@!@PatientName@!@PN@!@1@!@Doe^Jane"));
		// The last note of a load has code 3.
		assertEquals("3 ", notes.get(notes.size() - 1).substring(0, 2));
		assertEquals(8, grey.sdk_getWidth());
		assertEquals(8, grey.sdk_getHeight());
		assertEquals(8, grey.sdk_getDepth());
		assertEquals(1, grey.sdk_isMonochrome());
		// An 8 by 8 image at 8 bits per sample needs 64 bytes of output.
		assertEquals(64, grey.sdk_getOutputDataSize(8));
		assertEquals(64, grey.sdk_getOutputData(8, 0, 0).length);
		// The samples read here step by 4: 32 to 44 and 68 to 76.
		assertArrayEquals(new byte[] {32, 36, 40, 44}, grey.sdk_getOutputData(8, 8, 4));
		byte[] row = new byte[3];
		grey.sdk_getRowData(2, 1, 8, 3, row);
		assertArrayEquals(new byte[] {68, 72, 76}, row);
		assertEquals(1.0, grey.sdk_getWidthHeightRatio(), 0);
		// Setting the height to width ratio returns 1 and reads back as 2.0.
		assertEquals(1, grey.sdk_setHeightWidthRatio(2.0));
		assertEquals(2.0, grey.sdk_getHeightWidthRatio(), 0);
		assertNotEquals(0, grey.sdk_isOutputValueUnused(1));
		// The test expects value 1 to be reported unused and value 4 used; the samples seen above
		// are multiples of 4.
		assertEquals(0, grey.sdk_isOutputValueUnused(4));
		assertEquals(1, grey.sdk_hasSOPclassUID("1.2.840.10008.5.1.4.1.1.7"));
		assertEquals(0, grey.sdk_hasSOPclassUID("1.2.840.10008.5.1.4.1.1.2"));
		grey.sdk_release();
		// Releasing also zeroes the wrapper's handle.
		assertEquals(0, grey.getHandle());

		DicomAPIs rgb = load("rgb.dcm");
		assertEquals(0, rgb.sdk_isMonochrome());
		byte[] red = rgb.sdk_getRGBData(0, 0, 0);
		// Every fourth byte is read; -1 is the byte 0xFF.
		assertArrayEquals(new byte[] {-1, 0, 0, -1}, new byte[] {red[0], red[4], red[8], red[12]});
		assertEquals(-1, rgb.sdk_getRGBData(1, 4, 1)[0]);
		assertEquals(48, rgb.sdk_getOutputData(8, 0, 0).length);
		rgb.sdk_release();

		// A missing file gives handle 0 and a code 0 note that begins with "Cannot load ".
		assertEquals(0, DicomAPIs.loadDicomImage(new File(IMAGES, "missing.dcm").getPath()));
		assertTrue(notes.get(notes.size() - 1).startsWith("0 Cannot load "));
	}

	@Test
	public void framesOfAMultiFrameImage() {
		DicomAPIs image = load("grey16.dcm");
		assertEquals(2, image.sdk_getFrameCount());
		assertEquals(0, image.sdk_getFirstFrame());
		assertEquals(0, image.sdk_getRepresentativeFrame());
		// Returns 0 because both frames were processed when the image was loaded.
		assertEquals(0, image.sdk_processNextFrames(1)); // all frames are already processed
		assertEquals(0, image.sdk_getStatus());
		image.sdk_release();
	}

	@Test
	public void voiWindows() {
		DicomAPIs image = load("grey16.dcm");
		double[] window = new double[2];
		// No window is active right after loading, although the file stores two.
		assertFalse(image.sdk_getWindow(window));
		assertEquals(2, image.sdk_getWindowCount());
		assertEquals(1, image.sdk_setWindow(1));
		assertTrue(image.sdk_getWindow(window));
		// The array holds the window's two values in the order that setWindow(double, double)
		// takes them: 1000 then 500 for stored window 1.
		assertArrayEquals(new double[] {1000, 500}, window, 0);
		assertEquals(1, image.sdk_setWindow(100.0, 50.0));
		assertTrue(image.sdk_getWindow(window));
		assertArrayEquals(new double[] {100, 50}, window, 0);
		assertEquals(1, image.sdk_setMinMaxWindow(0));
		assertTrue(image.sdk_getWindow(window));
		// For the 12-bit range 0 to 4095, the min-max window's second value comes to about 4095.
		assertEquals(4095, window[1], 1);
		assertEquals(1, image.sdk_setRoiWindow(1, 1, 2, 1, 0)); // pixels 720 and 800
		assertTrue(image.sdk_getWindow(window));
		// The region covers two pixels, 720 and 800, and its window's first value is their
		// midpoint: (720 + 800) / 2 = 760.
		assertEquals(760, window[0], 1);
		assertEquals(1, image.sdk_setHistogramWindow(0.05));
		assertArrayEquals(new double[] {0, 4095}, image.sdk_getMinMaxValues(0), 0);
		assertEquals(1, image.sdk_setNoVoiTransformation(0));
		// Turning off the VOI transformation leaves no active window.
		assertFalse(image.sdk_getWindow(window));
		assertEquals(2, image.sdk_setNoDisplayFunction()); // none was set
		assertEquals(0, image.sdk_deleteDisplayLUT(0)); // none was made
		image.sdk_release();
		// After release there are no values to give, so the result is null.
		assertEquals(null, image.sdk_getMinMaxValues(0));
	}

	@Test
	public void overlays() {
		DicomAPIs image = load("grey16.dcm");
		assertEquals(1, image.sdk_getOverlayCount(0));
		assertEquals(0x6000, image.sdk_getOverlayGroupNumber(0, 0));
		assertEquals("ROI", image.sdk_getOverlayLabel(0, 0));
		assertEquals("test overlay", image.sdk_getOverlayDescription(0, 0));
		assertEquals(1, image.sdk_isOverlayVisible(0, 0));
		// Keeps one output byte that the overlay covers, to see whether hiding the overlay changes
		// it.
		int border = image.sdk_getOutputData(0, 0, 2)[1];
		assertEquals(1, image.sdk_hideOverlay(0, 0));
		assertEquals(0, image.sdk_isOverlayVisible(0, 0));
		// With the overlay hidden, that byte no longer carries its value.
		assertNotEquals(border, image.sdk_getOutputData(0, 0, 2)[1]);
		assertEquals(1, image.sdk_showOverlay(0, 0));
		assertEquals(1, image.sdk_hideAllOverlays(0));
		assertEquals(1, image.sdk_showAllOverlays(0));
		assertEquals(1, image.sdk_placeOverlay(0, 2, 2, 0));
		assertEquals(0, image.sdk_showOverlay(0, (short) 1)); // no additional overlays
		// The overlay stored in the file (group 0x6000) cannot be removed this way; the call
		// returns 0.
		assertEquals(0, image.sdk_removeOverlay(0x6000));
		assertEquals(2, image.sdk_removeAllOverlays()); // none to remove
		image.sdk_deleteOverlayData();
		// Deleting overlay data keeps the file's overlay, so the count stays 1.
		assertEquals(1, image.sdk_getOverlayCount(0));
		image.sdk_release();
	}

	@Test
	public void flipRotateAndWriteBmp() throws Exception {
		DicomAPIs image = load("grey8.dcm");
		byte[] before = image.sdk_getOutputData(8, 0, 0);
		// In the 8 by 8 image, index 7 is the right end of the top row, so a horizontal flip
		// brings it to index 0.
		assertEquals(1, image.sdk_flipImage(1, 0));
		assertEquals(before[7], image.sdk_getOutputData(8, 0, 1)[0]);
		assertEquals(1, image.sdk_rotateImage(90));
		assertEquals(before[7], image.sdk_getOutputData(8, 7, 1)[0]);
		// After the flip and a 90 degree turn, the old last sample (index 63) sits at index 0 and
		// the old index 7 sits at a start offset of 7.
		assertEquals(before[63], image.sdk_getOutputData(8, 0, 1)[0]);
		File bmp = File.createTempFile("image", ".bmp");
		assertEquals(1, image.sdk_writeBMP(bmp.getPath(), 8, 0));
		// A BMP file begins with the two signature bytes "BM".
		assertEquals("BM", new String(Files.readAllBytes(bmp.toPath()), 0, 2, "ISO-8859-1"));
		image.sdk_release();
	}

	@Test
	public void echoStoreScpPushAndWorkList() throws Exception {
		int port;
		// Binds port 0 to get a free port from the system, then closes the socket so the Store SCP
		// can bind the same port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		File folder = Files.createTempDirectory("scp").toFile();
		final int scpPort = port;
		// The start call blocks until the listener stops, so it runs on its own thread; code 7
		// shows that the listener is up.
		Thread scp = new Thread(() -> DicomAPIs.sdk_startStoreSCP("TESTSCP", folder.getPath(), scpPort, 0));
		scp.start();
		waitFor("7 ");

		assertEquals(0, DicomAPIs.sdk_echoPeer("127.0.0.1", "TESTSCP", port));
		assertTrue(noted("0 Echo to TESTSCP@127.0.0.1:" + port + " succeeded"));
		// With the host and the AE title swapped, the echo fails with -1.
		assertEquals(-1, DicomAPIs.sdk_echoPeer("TESTSCP", "127.0.0.1", port));

		assertEquals(0, DicomAPIs.sdk_pushWorkListImage(new File(IMAGES, "grey8.dcm").getPath(), "127.0.0.1", "TESTSCP", port));
		// The listener reports each stored file with code 10 and its path in the given folder.
		waitFor("10 Received DICOM file: " + folder.getPath());
		assertTrue(noted("8 Association from TESTSCP at "));
		File received = folder.listFiles()[0];
		assertTrue(received.getName().endsWith(".dcm"));
		// Reading the work list of a file sends a code 11 note with the patient, study, series and
		// file path, joined by the separator.
		assertEquals(0, DicomAPIs.sdk_getWorkList(received.getPath()));
		assertTrue(noted("11 Doe^Jane@!@Head@!@Axial@!@" + received.getPath()));
		assertEquals(-1, DicomAPIs.sdk_getWorkList(folder.getPath() + "/missing.dcm"));

		try (ServerSocket taken = new ServerSocket(0)) {
			// A second listener on a port that is already bound fails with -1.
			assertEquals(-1, DicomAPIs.sdk_startStoreSCP("OTHER", folder.getPath(), taken.getLocalPort(), 0));
		}

		// A start call whose last argument is 1 stops the running listener; the first start call
		// then returns, its thread ends and code 9 is sent.
		assertEquals(0, DicomAPIs.sdk_startStoreSCP("TESTSCP", "", port, 1));
		scp.join(5000);
		assertFalse(scp.isAlive());
		assertTrue(noted("9 Store SCP stopped"));
	}
}
