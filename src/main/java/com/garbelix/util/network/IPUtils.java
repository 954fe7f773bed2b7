package com.garbelix.util.network;

public class IPUtils {

    /**
     * An IPv4 address held in the low 32 bits, most significant byte first, e.g. 3232235777
     * gives "192.168.1.1".
     */
    public static String longToIP(long ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }
}
