/*
 * Stand-in for the camera vendor's cloud account SDK (not rebuilt): the SDK's server address file.
 * The in-memory stand-in has no servers to look up, so the local file never needs an update.
 */
package com.dratelor.server.utils;

public class DnsXmlUtils {
    public static boolean isUpdateLocalDnsFile() {
        return false;
    }

    public static void resetDnsData() {
    }

    public static void downloadDnsFile() {
    }
}
