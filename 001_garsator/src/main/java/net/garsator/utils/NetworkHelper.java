/*
 * Lists the hardware addresses of the machine's network interfaces as lowercase hex pairs joined
 * by hyphens, in the order NetworkInterface enumerates them.
 */
package net.garsator.utils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the network interfaces of this machine.
 */
public class NetworkHelper {

    private NetworkHelper() {
    }

    /**
     * The hardware addresses of all interfaces that have one, as "aa-bb-cc-dd-ee-ff".
     */
    public static List<String> getAllNetworkMacAddress() throws SocketException {
        List<String> result = new ArrayList<>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = networkInterface.getHardwareAddress();
            // Interfaces that report no hardware address give null or an empty array and are
            // skipped.
            if (mac != null && mac.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // %02x prints a byte as its unsigned value in two digits, so byte -1 gives ff
                    // and byte 10 gives 0a; the hyphen goes before every byte but the first.
                    sb.append(sb.length() > 0 ? "-" : "").append(String.format("%02x", b));
                }
                result.add(sb.toString());
            }
        }
        return result;
    }
}
