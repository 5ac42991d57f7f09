package com.miletia.swordsounds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkChecker
{
	/**
	 * True when a network interface other than loopback is up.
	 */
	public static boolean isAvailable()
	{
		try
		{
			// Any interface that is up and not loopback counts, so available here does not promise
			// that the internet can be reached.
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		}
		catch (SocketException ignored)
		{
		}
		// Also reached when the interfaces cannot be listed.
		return false;
	}
}
