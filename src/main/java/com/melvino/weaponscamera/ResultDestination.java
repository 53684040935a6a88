/*
 * Writes a picture as a JPEG into the public Pictures folder and, for sharing, offers the written
 * file with a text through an app chooser. deliver builds on save and stops when save gives null.
 */
package com.melvino.weaponscamera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ResultDestination
{
	public enum Destination
	{
		SHARE
	}

	private final Context context;

	public ResultDestination(Context context)
	{
		this.context = context;
	}

	/**
	 * Writes the picture as a JPEG into Pictures/<app name> and has the media scanner index it.
	 * Gives the file, or null when it could not be written.
	 */
	public File save(Bitmap bitmap)
	{
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
		// If the folder cannot be made, opening the stream below fails and save returns null.
		folder.mkdirs();
		// The file is named by the current time in milliseconds, so later pictures sort after
		// earlier ones.
		File file = new File(folder, System.currentTimeMillis() + ".jpg");

		try (FileOutputStream out = new FileOutputStream(file))
		{
			// Quality 90 is on JPEG's 0–100 scale; the stream is closed before the scan below
			// runs.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		catch (IOException e)
		{
			Log.e("ResultDestination", "Could not write " + file, e);
			return null;
		}

		MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);
		return file;
	}

	// SHARE saves the picture, then offers it with the text to the apps that take a JPEG
	public void deliver(Bitmap bitmap, Destination destination, String text)
	{
		File file = save(bitmap);
		if (file == null)
		{
			return;
		}

		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("image/jpeg");
		send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		send.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(send, null));
	}
}
