/*
 * Holds one frame's width, height and a pixel buffer of two bytes a pixel, so a 4x2 frame gets 16
 * bytes.
 */
package com.jalbeza.mprms.lib;

/**
 * One decoded picture as RGB565 pixels, two bytes a pixel in the order Bitmap.copyPixelsFromBuffer
 * reads them.
 */
public class VideoFrame {
	public int mWidth;
	public int mHeight;
	public byte[] mPixbuf;

	public VideoFrame(int width, int height) {
		mWidth = width;
		mHeight = height;
		mPixbuf = new byte[width * height * 2];
	}
}
