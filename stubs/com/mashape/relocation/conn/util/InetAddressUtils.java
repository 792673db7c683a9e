/*
 * Stand-in for the relocated HttpClient copy inside the unirest Android jar, which no registry
 * serves: hands on to Apache HttpClient 4.5's InetAddressUtils.
 */
package com.mashape.relocation.conn.util;

public class InetAddressUtils {

    public static boolean isIPv4Address(String input) {
        return org.apache.http.conn.util.InetAddressUtils.isIPv4Address(input);
    }

    public static boolean isIPv6Address(String input) {
        return org.apache.http.conn.util.InetAddressUtils.isIPv6Address(input);
    }
}
