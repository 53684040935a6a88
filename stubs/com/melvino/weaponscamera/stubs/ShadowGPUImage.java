/*
 * Stand-in for the GPU, which this machine lacks: GPUImage's work on its GL thread, for every
 * Robolectric run of the project. The device reports OpenGL ES 2, setUpCamera starts the camera's
 * preview itself as the GL thread would, and getBitmapWithFilterApplied gives back an unfiltered
 * copy of the bitmap.
 */
package com.melvino.weaponscamera.stubs;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.cyberagent.android.gpuimage.GPUImage;

@Implements(GPUImage.class)
public class ShadowGPUImage
{
	@Implementation
	protected boolean supportsOpenGLES2(Context context)
	{
		return true;
	}

	@Implementation
	protected void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical)
	{
		// degrees and both flips are ignored here; GPUImage turns and flips the preview by them.
		camera.startPreview();
	}

	@Implementation
	protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap)
	{
		return bitmap.copy(bitmap.getConfig(), true);
	}
}
