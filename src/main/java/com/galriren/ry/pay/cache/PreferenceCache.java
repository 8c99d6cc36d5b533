/*
 * Keeps connection details and three MAC strings in one private SharedPreferences file, all stored
 * as strings. On save the connection map is flattened into a single delimited string, and on load
 * that string is split back into a map. Each MAC has its own key. clearAll wipes the whole file,
 * including the connection info.
 */
package com.galriren.ry.pay.cache;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * apply() on SharedPreferences.Editor needs API level 9, and every writer here uses it.
 */
@TargetApi(9)
public class PreferenceCache {

	private static final String CACHE_KEY = "pref-cache";

	// Stored as index#@@#isUART#@@#isUSB#@@#address
	public static void saveConnectInfo(Context paramContext, Map<String, String> paramMap){
		// A null map value is concatenated as the text "null", so a missing key is saved as that
		// string and later loaded back as it.
		SharedPreferences localSharedPreferences = paramContext.getSharedPreferences(CACHE_KEY, 0);
		String str = (String)paramMap.get("index") + "#@@#";
		str = str + (String)paramMap.get("isUART") + "#@@#";
		str = str + (String)paramMap.get("isUSB") + "#@@#";
		str = str + (String)paramMap.get("address");
		localSharedPreferences.edit().putString("BTD_CONNECT_INFO", str).apply();
	}
	public static Map<String, String> loadConnectInfo(Context paramContext)
	{
		Object localObject2 = null;
		// The load succeeds only with exactly four parts. String.split drops trailing empty
		// strings, so an empty address gives three parts. Any value that contains the delimiter
		// gives more than four. Both cases return null.
		String str = paramContext.getSharedPreferences(CACHE_KEY, 0).getString("BTD_CONNECT_INFO", "");
		if ((str.contains("#@@#")) && (str.split("#@@#").length == 4))
		{
			String[] arrayOfString = str.split("#@@#");
			localObject2 = new HashMap();
			((Map)localObject2).put("index", arrayOfString[0]);
			((Map)localObject2).put("isUART", arrayOfString[1]);
			((Map)localObject2).put("isUSB", arrayOfString[2]);
			((Map)localObject2).put("address", arrayOfString[3]);
		}
		// Returns null when nothing was saved or the stored text is malformed, so callers must
		// check it before reading keys.
		return (Map)localObject2;
	}

	public static void clearConnectInfo(Context paramContext) {
		paramContext.getSharedPreferences(CACHE_KEY, 0).edit().remove("BTD_CONNECT_INFO").apply();
	}
	public static void saveBbposMac(Context paramContext, String paramString) {
		paramContext.getSharedPreferences(CACHE_KEY, 0).edit().putString("BBPOSMAC", paramString).apply();
	}
	public static String getBbposMac(Context paramContext) {
		return paramContext.getSharedPreferences(CACHE_KEY, 0).getString("BBPOSMAC", "");
	}
	public static void saveElvotroMac(Context paramContext, String paramString) {
		paramContext.getSharedPreferences(CACHE_KEY, 0).edit().putString("ITRONMAC", paramString).apply();
	}
	public static String getElvotroMac(Context paramContext) {
		return paramContext.getSharedPreferences(CACHE_KEY, 0).getString("ITRONMAC", "");
	}

	public static void saveZftMac(Context paramContext, String paramString) {
		paramContext.getSharedPreferences(CACHE_KEY, 0).edit().putString("ZFTMAC", paramString).apply();
	}
	public static String getZftMac(Context paramContext)  {
		return paramContext.getSharedPreferences(CACHE_KEY, 0).getString("ZFTMAC", "");
	}

	public static void clearAll(Context paramContext) {
		paramContext.getSharedPreferences(CACHE_KEY, 0).edit().clear().apply();
	}
}
