/*
 * Static helpers for text and network details: reading a whole file into a string, encoding to
 * UTF-8, hex-formatting bytes, and finding a MAC or IP address from the device's interfaces.
 * getIPAddress first asks NetworkUtils for a connected non-cellular address and falls back to
 * scanning every interface itself, returning NOIPADDR when both find nothing.
 */
package dicom.feng.gao;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class NetworkManager{
	
	/**
	 * Returned by getIPAddress when neither lookup yields an address.
	 */
	public final static String NOIPADDR = "No IP Address";

	static public String loadFileAsString(String filename) throws IOException {
	    final int BUFLEN=1024;
	    BufferedInputStream is = new BufferedInputStream(new FileInputStream(filename), BUFLEN);
	    try {

	        ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFLEN);
	        byte[] bytes = new byte[BUFLEN];
	        boolean isUTF8=false;
	        // Reads in 1024-byte chunks; contLen counts the bytes read so far, so the mark test
	        // below runs only on the first chunk.
	        for (int n, contLen=0; -1!=(n=is.read(bytes)); contLen+=n){
	        	// A leading UTF-8 byte order mark is skipped and switches decoding to UTF-8;
	        	// without it the platform default charset is used.
	        	if(contLen == 0 && (bytes[0] == (byte)0xef && bytes[1] == (byte)0xbb && bytes[2] == (byte)0xbf)){
	        		baos.write(bytes, 3, n-3);
	        		isUTF8=true;
	        	}
	        	else baos.write(bytes, 0, n);
	        }
	        if(isUTF8) return new String(baos.toByteArray(), "UTF-8");
	        else return new String(baos.toByteArray());
	    }
	    finally {
	        try{ is.close(); } catch(Exception ignore){}
	    }
	}

    static public byte[] getUTF8Bytes(String str) {
        // Returns null instead of throwing if encoding fails.
        try { return str.getBytes("UTF-8"); } catch (Exception ex) { return null; }
    }


    static public String bytesToHex(byte[] a) {
        StringBuilder b = new StringBuilder();
        for(int i = 0; i < a.length; i ++) {
            // Masks to 0..255 so negative bytes print as two hex digits, zero-padded: byte -1
            // gives FF, byte 10 gives 0A.
            int byteValue = a[i] & 0xFF;
            if (byteValue < 16) {
                b.append("0");
            }
            b.append(Integer.toHexString(byteValue).toUpperCase());
        }
        return b.toString();
    }


	static public String getMACAddress(String interfaceName) { 

        try { 

           List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()); 
           for (NetworkInterface intf : interfaces) { 
                // A null name accepts the first interface listed; otherwise names are matched
                // ignoring case.
                if (interfaceName != null) { 
                   if (!intf.getName().equalsIgnoreCase(interfaceName)) continue; 
                } 
                byte[] mac = intf.getHardwareAddress(); 
                // The first matching interface decides the result, so a missing hardware address
                // gives an empty string without checking later interfaces.
                if (mac==null) return ""; 
                StringBuilder buf = new StringBuilder(); 
                for (int idx=0; idx<mac.length; idx++) 
                    buf.append(String.format("%02X:", mac[idx])); 
                // Drops the trailing colon, e.g. bytes 0x00 and 0x1A become 00:1A.
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1); 
                return buf.toString(); 
           } 
        } catch (Exception ex) { } 
        // An empty string also covers no matching interface and any exception during the scan.
        return ""; 
	}   
	
	static public String getIPAddress(Context context, boolean useIPv4) {
		
		// NetworkUtils is asked for IPv6 when useIPv4 is false; the first address it returns wins.
		Vector<String> addrList = NetworkUtils.getLocalNetworks(context, !useIPv4);
		if(addrList.size()>0) return addrList.elementAt(0);

	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
	            for (InetAddress addr : addrs) {
	                if (!addr.isLoopbackAddress()) {
	                    String sAddr = addr.getHostAddress();

	                    // Host addresses containing a colon are taken as IPv6.
	                    boolean isIPv4 = sAddr.indexOf(':')<0;

	                    if (useIPv4) {
	                        if (isIPv4) 
	                            return sAddr;
	                    } else {
	                        if (!isIPv4) {
	                            int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
	                            // The result is upper-cased, e.g. fe80::1%wlan0 becomes FE80::1.
	                            return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
	                        }
	                    }
	                }
	            }
	        }
	    } catch (Exception ex) { }
	    return NOIPADDR;
	}
}
