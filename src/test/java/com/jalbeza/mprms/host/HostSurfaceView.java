/*
 * Gives SurfaceView a holder whose canvas draws into a bitmap: emitSurfaceChanged creates the
 * bitmap, lockCanvas hands out canvases over it, and getSurfaceBitmap lets tests read it. The app
 * and tests get the same holder, so a size a test announces is the size the app draws into.
 */
package com.jalbeza.mprms.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Host part: a surface that Robolectric's fake holder would leave without a canvas gets one over a
 * bitmap of the size last announced with emitSurfaceChanged, so what the app draws lands there.
 */
@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
	private final DrawingHolder holder = new DrawingHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}

	/** The picture the surface holds now, or null before its size is announced. */
	public Bitmap getSurfaceBitmap() {
		return holder.bitmap;
	}

	static class DrawingHolder extends FakeSurfaceHolder {
		Bitmap bitmap;

		@Override
		public void emitSurfaceChanged(int format, int width, int height) {
			// A new bitmap is made on every announcement, so earlier drawing is dropped. It is
			// made before super so that callbacks fired there can already lock a canvas. Width and
			// height must be positive.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			super.emitSurfaceChanged(format, width, height);
		}

		@Override
		public Canvas lockCanvas() {
			// Each lock returns a fresh Canvas over the same bitmap, so drawing lands in the
			// picture directly.
			return bitmap == null ? null : new Canvas(bitmap);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			Canvas c = lockCanvas();
			if (c != null && dirty != null) c.clipRect(dirty);
			return c;
		}

		@Override
		public Rect getSurfaceFrame() {
			// An empty frame before any announcement matches the null canvas returned then.
			return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
	}
}
