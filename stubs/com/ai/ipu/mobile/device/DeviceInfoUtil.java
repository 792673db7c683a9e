/*
 * Stand-in for DeviceInfoUtil of the maker's mobile library, which may not be used here: only the
 * members that this project calls, written from its callers.
 */
package com.ai.ipu.mobile.device;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class DeviceInfoUtil {

    /**
     * The device's first non-loopback IPv4 address, null when none.
     */
    public static String getIP() {
        return firstAddress(Inet4Address.class);
    }

    /**
     * The device's first non-loopback IPv6 address, null when none.
     */
    public static String getIP6() {
        return firstAddress(Inet6Address.class);
    }

    private static String firstAddress(Class<? extends InetAddress> type) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(intf.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && type.isInstance(address)) {
                        return address.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException e) {
            return null;
        }
        return null;
    }
}
