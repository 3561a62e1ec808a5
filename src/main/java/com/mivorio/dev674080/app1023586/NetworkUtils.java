package com.mivorio.dev674080.app1023586;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network state without a Context.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** True when a network interface other than loopback is up. */
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are none. An interface that is up
            // does not prove that the internet can be reached.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
        }
        return false;
    }
}
