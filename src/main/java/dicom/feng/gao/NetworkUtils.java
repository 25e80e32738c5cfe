/*
 * Collects the addresses of connected networks in one IP family, skipping cellular transports, and
 * returns them as strings in the order ConnectivityManager lists the networks.
 */
package dicom.feng.gao;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.Vector;

public class NetworkUtils{

    public static Vector<String> getLocalNetworks(Context context, boolean getIPv6) {
        Vector<String> localNetworks = new Vector<>();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = cm.getAllNetworks();

        for (Network adapter : networks) {
            NetworkInfo info = cm.getNetworkInfo(adapter);
            LinkProperties properties = cm.getLinkProperties(adapter);
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(adapter);
            // A network that disconnected since getAllNetworks answers null.
            if (info == null || properties == null || capabilities == null)
                continue;
            // This empty branch skips cellular networks, so their addresses never appear.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {

            } else {
                for (LinkAddress linkAddress : properties.getLinkAddresses()) {

                    // The flag picks one family: IPv4 when getIPv6 is false, IPv6 when true; &&
                    // binds tighter than ||.
                    if (linkAddress.getAddress() instanceof Inet4Address && !getIPv6
                            || linkAddress.getAddress() instanceof Inet6Address && getIPv6) {
                        // Only a network that reports itself connected contributes addresses.
                        if(info.isConnected()) {
                            localNetworks.add( linkAddress.getAddress().toString().replaceAll("/$", "").replaceAll("^/",""));
                        }
                    }
                }
            }
        }

        return localNetworks;
    }
}
