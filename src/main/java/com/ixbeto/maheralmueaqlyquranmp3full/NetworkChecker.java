/*
 * Decides whether a network is available by asking the device's interfaces directly. Any interface
 * that is up and not loopback counts, without a check that it reaches the internet.
 */
package com.ixbeto.maheralmueaqlyquranmp3full;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Needs no Context: asks the network interfaces themselves.
 */
public class NetworkChecker {
	/**
	 * True when a network interface other than loopback is up.
	 */
	public static boolean isAvailable() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if ((networkInterface.isUp()) && (!networkInterface.isLoopback())) {
					return true;
				}
			}
		} catch (SocketException e) {
		}
		return false;
	}
}
