/*
 * A GPUImage filter that magnifies the picture about its centre by fixed factors. onInit finds the
 * zoom uniform once the program is built, and onInitialized then sets it to zoomX and zoomY.
 */
package com.melvino.weaponscamera;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class ZoomFilter extends GPUImageFilter
{
	// Samples nearer the centre, so the centre of the picture is magnified by the zoom on each axis
	public static final String ZOOM_FRAGMENT_SHADER = "" +
			"varying highp vec2 textureCoordinate;\n" +
			"uniform sampler2D inputImageTexture;\n" +
			"uniform highp vec2 zoom;\n" +
			"\n" +
			"void main()\n" +
			"{\n" +
			"    gl_FragColor = texture2D(inputImageTexture, (textureCoordinate - 0.5) / zoom + 0.5);\n" +
			"}";

	private final float zoomX;
	private final float zoomY;
	private int zoomLocation;

	public ZoomFilter(float zoomX, float zoomY)
	{
		super(NO_FILTER_VERTEX_SHADER, ZOOM_FRAGMENT_SHADER);
		this.zoomX = zoomX;
		this.zoomY = zoomY;
	}

	@Override
	public void onInit()
	{
		super.onInit();
		zoomLocation = GLES20.glGetUniformLocation(getProgram(), "zoom");
	}

	@Override
	public void onInitialized()
	{
		super.onInitialized();
		// With zoomX 2, x 0.75 samples (0.75 - 0.5) / 2 + 0.5 = 0.625, so the middle half fills
		// the width.
		setFloatVec2(zoomLocation, new float[]{zoomX, zoomY});
	}
}
