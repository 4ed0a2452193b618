package com.galvofen.media;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * A surface a decoder renders into, read back as bitmaps: an ImageReader in YUV_420_888 whose
 * latest picture awaitNewImage takes, drawImage turns into ARGB pixels, and getFrameAsBitmap
 * hands out in the asked format. One thread is meant to use it.
 */
public class OutputSurface {

	private static String LOG_TAG = "OutputSurface";
	private static final long TIMEOUT_MS = 2500;

	private final int width;
	private final int height;
	private final Bitmap.Config config;
	private final int[] pixels;
	private HandlerThread thread = null;
	private ImageReader reader;
	private Image image = null;
	private final Object lock = new Object();
	private boolean available = false;

	/**
	 * handler: where the reader's listener runs; with null, a thread of its own.
	 */
	public OutputSurface(Handler handler, int width, int height, Bitmap.Config config) {
		this.width = width;
		this.height = height;
		this.config = (config != null) ? config : Bitmap.Config.ARGB_8888;
		pixels = new int[width * height];
		if (handler == null) {
			thread = new HandlerThread(LOG_TAG);
			thread.start();
			handler = new Handler(thread.getLooper());
		}
		reader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
		reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
			@Override
			public void onImageAvailable(ImageReader r) {
				synchronized (lock) {
					available = true;
					lock.notifyAll();
				}
			}
		}, handler);
	}

	public Surface getSurface() {
		return reader.getSurface();
	}

	/**
	 * Waits for the picture the decoder has just released to the surface and takes it; keeps the
	 * previous one if none comes within the timeout.
	 */
	public void awaitNewImage() {
		synchronized (lock) {
			long end = System.currentTimeMillis() + TIMEOUT_MS;
			while (!available) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					Log.e(LOG_TAG, "No picture within " + TIMEOUT_MS + " ms");
					return;
				}
				try {
					lock.wait(left);
				} catch (InterruptedException e) {
					return;
				}
			}
			available = false;
		}
		Image next = reader.acquireLatestImage();
		if (next != null) {
			if (image != null)
				image.close();
			image = next;
		}
	}

	/**
	 * Converts the picture taken last into pixels (BT.601). An Image's rows come top first, so
	 * the picture is upright whatever invert says.
	 */
	public void drawImage(boolean invert) {
		if (image == null)
			return;
		Image.Plane[] planes = image.getPlanes();
		ByteBuffer y = planes[0].getBuffer();
		ByteBuffer u = planes[1].getBuffer();
		ByteBuffer v = planes[2].getBuffer();
		int yRow = planes[0].getRowStride(), yPixel = planes[0].getPixelStride();
		int uvRow = planes[1].getRowStride(), uvPixel = planes[1].getPixelStride();
		int w = Math.min(width, image.getWidth());
		int h = Math.min(height, image.getHeight());

		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int uv = (j / 2) * uvRow + (i / 2) * uvPixel;
				int c = 1192 * Math.max(0, (y.get(j * yRow + i * yPixel) & 0xff) - 16);
				int cb = (u.get(uv) & 0xff) - 128;
				int cr = (v.get(uv) & 0xff) - 128;
				int r = clamp(c + 1634 * cr);
				int g = clamp(c - 833 * cr - 400 * cb);
				int b = clamp(c + 2066 * cb);
				pixels[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
	}

	private static int clamp(int x) {
		return Math.min(262143, Math.max(0, x)) >> 10;
	}

	public Bitmap getFrameAsBitmap() {
		Bitmap bmp = Bitmap.createBitmap(width, height, config);
		bmp.setPixels(pixels, 0, width, 0, 0, width, height);
		return bmp;
	}

	public void release() {
		if (image != null) {
			image.close();
			image = null;
		}
		reader.close();
		if (thread != null)
			thread.quitSafely();
	}
}
