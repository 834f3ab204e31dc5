/*
 * Wraps the app's default SharedPreferences in one lazily created instance shared by every caller.
 * Setters commit synchronously and return that instance for chaining, and getters return the given
 * default when the key is absent.
 */
package com.welvirio.internetmeter.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHelper {

	private SharedPreferences sharedPreferences;

	private static PreferenceHelper preferHelper;

	private PreferenceHelper(Context context) {
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * The first caller's context builds the instance; contexts passed later are ignored.
	 */
	public static PreferenceHelper getInstance(Context context) {
		if (preferHelper == null) {
			preferHelper = new PreferenceHelper(context);
		}
		return preferHelper;
	}

	public PreferenceHelper setInt(String key, int value) {
		// commit writes before returning, so the next read anywhere sees the value.
		sharedPreferences.edit().putInt(key, value).commit();
		return preferHelper;
	}

	public int getInt(String key , int defaultValue){
		return sharedPreferences.getInt(key, defaultValue);
	}
	
	/**
	 * As with the other getters, a key stored under a different type makes SharedPreferences throw
	 * instead of returning the default.
	 */
	public long getLong(String key , long defaultValue){
		return sharedPreferences.getLong(key, defaultValue);
	}

	public PreferenceHelper setString(String key, String value) {
		sharedPreferences.edit().putString(key, value).commit();
		return preferHelper;
	}

	public String getString(String key, String defaultValue){
		return sharedPreferences.getString(key, defaultValue);
	}
	public PreferenceHelper setBoolean(String key, boolean value) {
		sharedPreferences.edit().putBoolean(key, value).commit();
		return preferHelper;
	}
	
	public boolean getBoolean(String key, boolean defaultValue){
		return sharedPreferences.getBoolean(key, defaultValue);
	}
}
