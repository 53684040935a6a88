/*
 * Stretches a bitmap to the given size, filtered, ignoring its proportions.
 */
package com.melvino.weaponscamera;

import android.graphics.Bitmap;

public class BitmapUtils
{
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height)
	{
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
