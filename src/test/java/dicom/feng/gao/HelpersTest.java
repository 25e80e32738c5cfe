/*
 * Checks the NetworkManager helpers (address lookup, hex and UTF-8 conversion, file reading) and
 * the column layout of DicomTagsAdapter. The first address lookup runs before Device.linkNetwork,
 * so it sees a network with no link properties; later lookups see the linked address.
 */
package dicom.feng.gao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	@Test
	public void networkManagerGivesAddressesAndTextOfFiles() throws Exception {
		// a network without link properties, as one that has just disconnected
		assertNotNull(NetworkManager.getIPAddress(RuntimeEnvironment.getApplication(), true));
		// Once the network has a link address, the lookup must give a dotted IPv4 string rather
		// than NOIPADDR.
		Device.linkNetwork();
		String ip = NetworkManager.getIPAddress(RuntimeEnvironment.getApplication(), true);
		assertNotEquals(NetworkManager.NOIPADDR, ip);
		assertTrue(ip, ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
		// An unknown interface name must give an empty string; a null result would make this
		// assertion throw instead of fail.
		assertTrue(NetworkManager.getMACAddress("no-such-interface").isEmpty());

		// Each byte becomes two upper-case hex digits, high nibble first: 0x0A gives "0A" and 0xFF
		// gives "FF".
		assertEquals("0AFF", NetworkManager.bytesToHex(new byte[] {0x0A, (byte) 0xFF}));
		byte[] utf8 = NetworkManager.getUTF8Bytes("\u00e9");
		// This character takes two bytes in UTF-8, so a length of 2 shows that UTF-8 was used.
		assertEquals(2, utf8.length);

		File marked = File.createTempFile("marked", ".txt");
		// The marked file holds three leading marker bytes and then the two UTF-8 bytes; the
		// expected text is the character alone, so loadFileAsString must drop the marker.
		Files.write(marked.toPath(), new byte[] {(byte) 0xef, (byte) 0xbb, (byte) 0xbf, utf8[0], utf8[1]});
		assertEquals("\u00e9", NetworkManager.loadFileAsString(marked.getPath()));
		File plain = File.createTempFile("plain", ".txt");
		Files.write(plain.toPath(), "plain".getBytes());
		assertEquals("plain", NetworkManager.loadFileAsString(plain.getPath()));
	}

	@Test
	public void dicomTagsAdapterLaysOutSixColumns() {
		// A title row and one data row, six fields each, in the order DicomNotify keeps them.
		String[] values = {"Group", "Element", "Name", "VR", "VM", "Value", "0010", "0010", "PatientName", "PN", "1", "Doe^Jane"};
		DicomTagsAdapter adapter = new DicomTagsAdapter(RuntimeEnvironment.getApplication(), values);
		assertEquals(12, adapter.getCount());
		// Position 8 is column 2 of the second row (8 = 6 + 2); the test expects that column 150
		// wide, column 0 (position 6) 75 wide and column 1 (position 7) 125 wide.
		TextView name = (TextView) adapter.getView(8, null, null);
		assertEquals("PatientName", name.getText().toString());
		assertEquals(150, ((AbsListView.LayoutParams) name.getLayoutParams()).width);
		assertEquals(75, ((AbsListView.LayoutParams) adapter.getView(6, null, null).getLayoutParams()).width);
		// Passing the name view back as convertView checks that a reused view takes the new
		// position's text and width.
		TextView recycled = (TextView) adapter.getView(7, name, null);
		assertEquals("0010", recycled.getText().toString());
		assertEquals(125, ((AbsListView.LayoutParams) recycled.getLayoutParams()).width);
	}
}
