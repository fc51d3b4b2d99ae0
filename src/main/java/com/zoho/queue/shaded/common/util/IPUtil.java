/*
 * String checks on IPv4 text, with no name lookup.
 */
package com.zoho.queue.shaded.common.util;

/**
 * IPv4 helpers. Addresses are dotted quads such as "10.1.2.3".
 */
public class IPUtil {

	/**
	 * True for the private ranges 10.0.0.0/8, 172.16.0.0/12 and 192.168.0.0/16.
	 */
	public static boolean isPrivateIP(String ip) {
		String[] octets = ip.split("\\.");
		if (octets.length != 4) {
			return false;
		}
		// Only the first two octets are parsed; a non-numeric one throws NumberFormatException
		// from NumberUtil.
		int first = NumberUtil.parseInt(octets[0]);
		int second = NumberUtil.parseInt(octets[1]);
		return first == 10 || (first == 172 && second >= 16 && second <= 31) || (first == 192 && second == 168);
	}

	/**
	 * The /24 network of the address, e.g. "10.1.2.3" gives "10.1.2.0".
	 */
	public static String getSubnetAddress(String ip) {
		return ip.substring(0, ip.lastIndexOf('.')) + ".0";
	}
}
