/*
 * Static connectivity checks built on ConnectivityManager, plus a decimal rounding helper. The
 * WiFi and mobile checks also record their latest result in public static flags.
 */
package com.welvirio.internetmeter.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	public static boolean wifiConnected = false;
	public static boolean mobileConnected = false;

	public static boolean isMobileConnected(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// A missing network of this type counts as not connected.
		mobileConnected = networkInfo != null && networkInfo.isConnected();
		return mobileConnected;
	}

	public static boolean isWifiConnected(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		wifiConnected = networkInfo != null && networkInfo.isConnected();
		return wifiConnected;
	}

	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Checks only the active network, of any type.
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return ( networkInfo != null && networkInfo.isConnected());
	}


	/**
	 * Rounds half up to the given number of decimals: roundTo(2.345, 1) scales to 23.45, rounds to
	 * 23 and returns 2.3; negative digits throw.
	 */
	public static double roundTo(double value, int digits)
	{
		if (digits < 0) 
		{
			throw new IllegalArgumentException();
		}
		long factor = (long) Math.pow(10, digits);
		return (double) Math.round(value * factor) / factor;
	}
}
