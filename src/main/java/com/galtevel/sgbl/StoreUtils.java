/*
 * Static helpers that read and write typed values in one SharedPreferences file, named from the
 * package name plus a fixed suffix. The file is opened once from the first context passed and
 * cached for all later calls, and every put commits synchronously before returning.
 */
package com.galtevel.sgbl;

import android.content.Context;
import android.content.SharedPreferences;

public class StoreUtils {
	private static SharedPreferences _sp;
	
	public static SharedPreferences getSharedPreferences(Context context) {
        // Cached in a static field, so the context passed on later calls is not used to choose the
        // file.
        if (_sp == null) {
            _sp = context.getSharedPreferences(context.getPackageName() + "hhgu_preferences", 0);
        }
        return _sp;
    }
	
	public static int getInt(Context context,String key,int value) {
		SharedPreferences sp = getSharedPreferences(context);
		return sp.getInt(key, value);
	}
	
	public static void putInt(Context context,String key,int value) {
		SharedPreferences sp = getSharedPreferences(context);
		SharedPreferences.Editor edit=sp.edit();
		edit.putInt(key, value);
		// commit writes to disk on the calling thread before returning.
		edit.commit();
	}
	
	public static boolean getBoolean(Context context,String key,boolean value) {
		SharedPreferences sp = getSharedPreferences(context);
		return sp.getBoolean(key, value);
	}
	
	public static void putBoolean(Context context,String key,boolean value) {
		SharedPreferences sp = getSharedPreferences(context);
		SharedPreferences.Editor edit=sp.edit();
		edit.putBoolean(key, value);
		edit.commit();
	}
	
	public static String getString(Context context,String key) {
		SharedPreferences sp = getSharedPreferences(context);
		// Keys not yet stored read as an empty string.
		return sp.getString(key, "");
	}
	
	public static void putString(Context context,String key,String value) {
		SharedPreferences sp = getSharedPreferences(context);
		SharedPreferences.Editor edit=sp.edit();
		edit.putString(key, value);
		edit.commit();
	}
	
	/**
	 * Returns a boxed Long; callers that assign it to a long unbox it.
	 */
	public static Long getLong(Context context,String key,long value) {
		SharedPreferences sp = getSharedPreferences(context);
		return sp.getLong(key, value);
	}
	
	public static void putlong(Context context,String key,long value) {
		SharedPreferences sp = getSharedPreferences(context);
		SharedPreferences.Editor edit=sp.edit();
		edit.putLong(key, value);
		edit.commit();
	}
	
	/**
	 * The Float default is unboxed when read, so it must not be null.
	 */
	public static Float getFloat(Context context,String key,Float value) {
		SharedPreferences sp = getSharedPreferences(context);
		return sp.getFloat(key, value);
	}
	
	public static void putFloat(Context context,String key,Float value) {
		SharedPreferences sp = getSharedPreferences(context);
		SharedPreferences.Editor edit=sp.edit();
		edit.putFloat(key, value);
		edit.commit();
	}
}
