/*
 * Inspects the device's network interfaces to find a non-loopback IPv4 address, or to tell whether
 * an interface named with the "wlan" prefix holds one. Both methods walk each interface and each
 * of its addresses in enumeration order.
 */
package jp.co.bravino.Util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtil {
    private static String TAG_NAME = "NetworkUtil";

    /**
     * Get an intranet IPv4 address.
     *
     * @return The IP address of the local node or null.
     */
    public static String getLocalIpv4Address(String ipWlan) {
        // Holds the last non-loopback IPv4 address seen. If no wlan address turns up, this last
        // address is returned, unless a non-wlan interface matched ipWlan.
        String ipAddr = null;   // Not wlan, return ipAddr.
        boolean bAddress = false;

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface ntwInterface = en.nextElement();
                String ntwName = ntwInterface.getName();

                for (Enumeration<InetAddress> enumIpAddr = ntwInterface
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    // When an Ip4 address is found
                    if ((!inetAddress.isLoopbackAddress())
                            && inetAddress instanceof Inet4Address) {
                        ipAddr = inetAddress.getHostAddress();
                        if (ntwName != null && ntwName.startsWith("wlan")) {
                            return ipAddr;
                        } else {
                            // A non-wlan interface that carries the caller's ipWlan value sets the
                            // flag. That value is then returned instead of whichever address came
                            // last.
                            if (ipAddr != null && ipAddr.equals(ipWlan)) {
                                bAddress = true;
                            }
                        }
                    }
                }
            }

            if (bAddress) ipAddr = ipWlan;

        } catch (SocketException ex) {
            // When enumeration fails, the partial result is only logged, and null is returned.
            LogUtil.e(TAG_NAME, "getLocalIpv4Address#ex is "
                    + ex.toString());
            LogUtil.i(TAG_NAME, "getLocalIpv4Address#ipAddr is "
                    + ipAddr);
            return null;
        }

        return ipAddr;
    }

    /**
     * Returns true as soon as any wlan-named interface has a non-loopback IPv4 address. It returns
     * false otherwise, including when enumeration throws SocketException.
     */
    public static boolean connectedWithWifi() {
        String ntwName;

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements();) {
                NetworkInterface ntwInterface = en.nextElement();
                ntwName = ntwInterface.getName();

                for (Enumeration<InetAddress> enumIpAddr =
                     ntwInterface.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    // When an Ip4 address is found.
                    if ((!inetAddress.isLoopbackAddress()) && inetAddress instanceof Inet4Address) {
                        if (ntwName != null && ntwName.startsWith("wlan")) {
                            return true;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return false;
    }
}
