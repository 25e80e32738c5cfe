package dicom.feng.gao;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import org.robolectric.RuntimeEnvironment;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** The device's part that Robolectric leaves out: its networks' link properties. */
public class Device {
	/** Gives each network an address of this machine, as a connected device has. */
	public static void linkNetwork() throws Exception {
		InetAddress address = InetAddress.getLoopbackAddress();
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress a : Collections.list(nif.getInetAddresses()))
				if (a instanceof Inet4Address && !a.isLoopbackAddress())
					address = a;
		LinkProperties properties = new LinkProperties();
		properties.addLinkAddress(new LinkAddress(address, 24));
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (Network network : cm.getAllNetworks())
			shadowOf(cm).setLinkProperties(network, properties);
	}
}
