package com.galvofen.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

/**
 * Shows a channel's pictures in its TextureView (none when the view is null) and keeps the last
 * one for snapshots. H.264 decoders draw straight into GetTarget(); MJPEG pictures come as
 * bitmaps through Render(Bitmap), which also hands them to the callback.
 */
public class TrueMediaVideoRenderer {

	private TextureView view = null;
	private TrueMediaServer.TrueCallback mCallback = null;
	private Surface target = null;
	private Bitmap shot = null;

	public TrueMediaVideoRenderer(TextureView view, TrueMediaServer.TrueCallback callback) {
		this.view = view;
		mCallback = callback;
	}

	/**
	 * The surface of the view, or null without a view or before its texture is available.
	 */
	public synchronized Surface GetTarget() {
		if (target == null && view != null) {
			SurfaceTexture texture = view.getSurfaceTexture();
			if (texture != null)
				target = new Surface(texture);
		}
		return target;
	}

	/**
	 * A new stream of width x height begins; the pictures of the last one are dropped.
	 */
	public synchronized void Open(int width, int height) {
		shot = null;
	}

	/**
	 * A decoder has just drawn a picture into GetTarget(), where the view shows it; snapshots now
	 * come from the view.
	 */
	public synchronized void Render() {
		shot = null;
	}

	public void Render(Bitmap picture) {
		if (picture == null)
			return;
		synchronized (this) {
			shot = picture;
			Surface surface = GetTarget();
			if (surface != null) {
				try {
					Canvas canvas = surface.lockCanvas(null);
					canvas.drawBitmap(picture, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
					surface.unlockCanvasAndPost(canvas);
				} catch (RuntimeException e) {
					// the view's surface went away; the callback still gets the picture
				}
			}
		}
		if (mCallback != null)
			mCallback.DecodedVideoFrameReadyAsBitmap(picture, picture.getWidth(), picture.getHeight());
	}

	/**
	 * The picture shown last, or null before the first one.
	 */
	public synchronized Bitmap GetShot() {
		if (shot != null)
			return shot.copy(shot.getConfig(), false);
		if (view != null && view.isAvailable())
			return view.getBitmap();
		return null;
	}

	public synchronized void Close() {
		if (target != null) {
			target.release();
			target = null;
		}
	}
}
