/*
 * Stores string settings in the app-private shared preferences file named "preferences"; setValue
 * writes with apply, so the disk write happens in the background.
 */
package com.melvino.weaponscamera;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences
{
	private final SharedPreferences sharedPreferences;

	public Preferences(Context context)
	{
		sharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
	}

	// A key never set gives ""
	public String getValue(String key)
	{
		return sharedPreferences.getString(key, "");
	}

	public void setValue(String key, String value)
	{
		sharedPreferences.edit().putString(key, value).apply();
	}
}
