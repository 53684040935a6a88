/*
 * Runs the android.hardware.Camera behind the camera screen. startPreview opens the first back
 * camera and gives it to the screen's GPUImage, turned by a rotation it computes. takePicture
 * turns the JPEG by that same rotation before the callback gets it, and release frees the device.
 * The context must be the MainActivity showing the camera fragment, since startPreview casts to
 * it, and a callback must be set before takePicture.
 */
package com.melvino.weaponscamera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;

public class CameraHelper
{
	public interface PhotoCallback
	{
		void onPhotoReady(Bitmap photo);
	}

	private final Context context;
	private PhotoCallback callback;
	private Camera camera;
	private int rotation;

	public CameraHelper(Context context)
	{
		this.context = context;
	}

	public void setCallback(PhotoCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * Opens the back camera and shows it through the camera screen's GPUImage, turned as the
	 * display needs. A camera still open after a picture only starts its preview again.
	 */
	public void startPreview()
	{
		if (camera != null)
		{
			camera.startPreview();
			return;
		}

		Camera.CameraInfo info = new Camera.CameraInfo();
		// The loop stops at the first back camera; with none, camera stays null and takePicture
		// and release do nothing.
		for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++)
		{
			Camera.getCameraInfo(id, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
			{
				camera = Camera.open(id);
			}
		}

		if (camera != null)
		{
			// Surface.ROTATION_0..270 are 0..3
			int displayDegrees = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation() * 90;
			// A sensor at 90 with the display at ROTATION_270 (270 degrees) gives (90 - 270 + 360)
			// % 360 = 180; the + 360 keeps the sum from going negative before the %.
			rotation = (info.orientation - displayDegrees + 360) % 360;
			((MainActivity) context).getCameraFragment().gpuImage.setUpCamera(camera, rotation, false, false);
		}
	}

	// The JPEG comes as the sensor sees it, and is turned upright before it is handed on
	public void takePicture()
	{
		if (camera == null)
		{
			return;
		}

		camera.takePicture(null, null, new Camera.PictureCallback()
		{
			@Override
			public void onPictureTaken(byte[] data, Camera camera)
			{
				Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);
				callback.onPhotoReady(Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true));
			}
		});
	}

	public void release()
	{
		if (camera != null)
		{
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
