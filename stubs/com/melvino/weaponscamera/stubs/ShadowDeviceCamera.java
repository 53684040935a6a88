/*
 * Stand-in for the camera device, which gives no picture on this machine, for every Robolectric
 * run of the project: one back camera, mounted at 90 degrees as on phones, whose takePicture stops
 * the preview and delivers through the callbacks, as a device does, a real JPEG of the camera's
 * picture size made on the JVM.
 */
package com.melvino.weaponscamera.stubs;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera
{
	@RealObject
	private Camera device;

	@Implementation
	protected static int getNumberOfCameras()
	{
		return 1;
	}

	@Implementation
	protected static void getCameraInfo(int cameraId, Camera.CameraInfo info)
	{
		// cameraId is ignored here, whereas Android fills in each camera's own values.
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
	}

	@Implementation
	protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg)
	{
		// raw is never called here, whereas Android calls it, with null data if no raw buffer was
		// added.
		Camera.Size size = getParameters().getPictureSize();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			ImageIO.write(new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		stopPreview();

		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (shutter != null)
				{
					shutter.onShutter();
				}
				jpeg.onPictureTaken(out.toByteArray(), device);
			}
		});
	}
}
