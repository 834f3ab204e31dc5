package com.welvirio.internetmeter.util;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

/**
 * Initialises the ads SDK once, before any banner is loaded.
 */
public class AdManager {

	/**
	 * Must run before the first banner request, with any context.
	 */
	public static void init(Context context)
	{
		MobileAds.initialize(context);
	}
}
