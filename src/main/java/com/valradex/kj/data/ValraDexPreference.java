/*
 * Wraps the app's default SharedPreferences with one static getter and setter pair per key. The
 * keys cover login and activation flags, the user token, HTTP cache validators, address fields,
 * cached office lists with their version numbers, and a client id. Every call fetches the default
 * preferences for the given Context afresh, so this class holds no state and any Context of the
 * app reaches the same store. Setters persist with commit(), which writes synchronously and blocks
 * the calling thread until the write finishes. Getters return a per-key default when the key is
 * absent.
 */
package com.valradex.kj.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ValraDexPreference {

	/**** SharedPreferences key *******/
	public static final String LOGIN_FLAG = "login_flag";
	/**
	 * Changing any key string here makes values already saved under the old name unreachable,
	 * because the getters would silently fall back to their defaults.
	 */
	public static final String ACTIVATE_FLAG = "activate_flag";
	public static final String ACTIVATE_VALUE = "activate_value";
	public static final String USER_TOKEN = "user_token";
	/**
	 * These two keys are spelled exactly as the HTTP conditional-request header names, and the
	 * values stored under them are plain strings.
	 */
	public static final String If_Modified_Since = "If-Modified-Since";
	public static final String If_None_Match = "If-None-Match";
	public static final String USER_ADDR = "user_addr";
	public static final String USER_ADDR_CITY = "user_addr_city";
	public static final String OFFICES_DATA = "offices_data";
	public static final String OFFICES_VERSION = "offices_version";
	public static final String HOT_OFFICES_DATA = "hot_offices_data";
	public static final String HOT_OFFICES_VERSION = "hot_offices_version";
	public static final String CLIENT_ID = "client_id";
	/**** SharedPreferences key *******/

	public static void setLoginFlag(Context context, boolean loginFlag) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = settings.edit();
		ed.putBoolean(LOGIN_FLAG, loginFlag);
		// commit() writes to disk on the calling thread before returning, and its boolean result
		// is not checked.
		ed.commit();
	}

	public static boolean getLoginFlag(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to false, so a fresh install reads as not logged in.
		return settings.getBoolean(LOGIN_FLAG, false);
	}

	public static void setActivateFlag(Context context, boolean activateFlag) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = settings.edit();
		ed.putBoolean(ACTIVATE_FLAG, activateFlag);
		ed.commit();
	}

	public static boolean getActivateFlag(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to false when the key is missing, just like the login flag.
		return settings.getBoolean(ACTIVATE_FLAG, false);
	}

	public static void setActivateValue(Context context, String activateValue) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = settings.edit();
		ed.putString(ACTIVATE_VALUE, activateValue);
		ed.commit();
	}

	public static String getActivateValue(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns null when the key has never been set, unlike the token and client id, which
		// default to an empty string, so callers must null-check this result.
		return settings.getString(ACTIVATE_VALUE, null);
	}

	public static void setUserToken(Context context, String userToken) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = settings.edit();
		ed.putString(USER_TOKEN, userToken);
		ed.commit();
	}

	public static String getUserToken(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns an empty string when the key is absent, so callers cannot tell a missing token
		// from one that was saved as empty.
		return settings.getString(USER_TOKEN, "");
	}

	public static void setIfModifiedSince(Context context, String ifModifiedSince) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = settings.edit();
		ed.putString(If_Modified_Since, ifModifiedSince);
		ed.commit();
	}

	public static String getIfModifiedSince(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key yields a fixed HTTP-date string rather than null, so this getter always
		// returns something usable as a header value.
		return settings.getString(If_Modified_Since, "Thu, 16 May 2013 06:39:22 GMT");
	}

	public static void setIfNoneMatch(Context context, String ifNoneMatch) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = settings.edit();
		ed.putString(If_None_Match, ifNoneMatch);
		ed.commit();
	}

	public static String getIfNoneMatch(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key yields the string "0", not null or an empty string.
		return settings.getString(If_None_Match, "0");
	}

	public static void setUserAddr(Context context, String userAddr) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = settings.edit();
		ed.putString(USER_ADDR, userAddr);
		ed.commit();
	}

	public static String getUserAddr(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns null when the key is absent, as the city getter does.
		return settings.getString(USER_ADDR, null);
	}

	public static void setUserAddrCity(Context context, String userAddrCity) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = settings.edit();
		ed.putString(USER_ADDR_CITY, userAddrCity);
		ed.commit();
	}

	public static String getUserAddrCity(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(USER_ADDR_CITY, null);
	}

	public static void setOfficesData(Context context, String officesData) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = settings.edit();
		// Stores the whole offices payload as a single string; its format is decided by whoever
		// calls this.
		ed.putString(OFFICES_DATA, officesData);
		ed.commit();
	}

	public static String getOfficesData(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(OFFICES_DATA, null);
	}

	/**
	 * The version is kept under its own key, separate from the data, so the pair is written by two
	 * separate commits and not atomically.
	 */
	public static void setOfficesVersion(Context context, int officesVersion) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = settings.edit();
		ed.putInt(OFFICES_VERSION, officesVersion);
		ed.commit();
	}

	public static int getOfficesVersion(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 when the key is absent, the same default the hot-offices version uses.
		return settings.getInt(OFFICES_VERSION, 0);
	}

	public static void setHotOfficesData(Context context, String hotOfficesData) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = settings.edit();
		// Follows the same data-plus-separate-version pattern as the plain offices entries.
		ed.putString(HOT_OFFICES_DATA, hotOfficesData);
		ed.commit();
	}

	public static String getHotOfficesData(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(HOT_OFFICES_DATA, null);
	}

	public static void setHotOfficesVersion(Context context, int hotOfficesVersion) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = settings.edit();
		ed.putInt(HOT_OFFICES_VERSION, hotOfficesVersion);
		ed.commit();
	}

	public static int getHotOfficesVersion(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getInt(HOT_OFFICES_VERSION, 0);
	}

	public static void setClientId(Context context, String clientId) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = settings.edit();
		ed.putString(CLIENT_ID, clientId);
		ed.commit();
	}

	public static String getClientId(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns an empty string when the key is absent, matching the user token and not the null
		// used by the address getters.
		return settings.getString(CLIENT_ID, "");
	}
}
