/*
 * Draws a grid overlay for a companion NxMultiView: dark gray outlines for each video cell and a
 * red outline for the selected cell. It keeps no split state of its own and reads the split count
 * and selected index from the buddy, so SetBuddy must be called before any drawing. Redraws from
 * refreshLayout, clear and surfaceChanged all go through clearCanvas. That method writes the
 * selection back to the buddy, rebuilds the cell rectangles, wipes the surface and draws the grid.
 */
package com.jalbeza.mprms.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class NxMultiViewLine extends SurfaceView implements SurfaceHolder.Callback {
	// ====================////<< UI >><< //================
	private NxMultiView mMultiView = null;
	private SurfaceHolder mHolder;
	Paint mPaintGrid = new Paint();

	private Rect[] mVideoRect = null;

	public NxMultiViewLine(Context context, AttributeSet attrs) {
		super(context, attrs);

		mPaintGrid.setStyle(Paint.Style.STROKE);

		mHolder = getHolder();
		mHolder.addCallback(this);

		// Slots 0 to 15 hold up to 16 cells of a 4x4 layout, and slot 16 covers the whole view.
		mVideoRect = new Rect[17];	// [16] => full screen
		for (int i = 0; i < mVideoRect.length; i++) {
			mVideoRect[i] = new Rect();
		}
	}
	public void SetBuddy(NxMultiView multiview) {
		mMultiView = multiview;
	}

	public void refreshLayout() {
		clearCanvas(mMultiView.mSelectedWinIdx, mMultiView.mSplitNow);
	}

	/**
	 * Maps split counts 1, 4, 9 and 16 to grid sides 1 to 4; any other count returns with the
	 * rectangles unchanged. For a view 1080 wide, width is 1079; with split 4 (side 2), cell 1
	 * gets left 539 and right 1078.
	 */
	public void makeVideoRect(int index) {
		int split = 1;//video split
		int width = getWidth() - 1;
		int height = getHeight() - 1;

		if (mMultiView.mSplitNow == 1)
			split = 1;
		else if (mMultiView.mSplitNow == 4)
			split = 2;
		else if (mMultiView.mSplitNow == 9)
			split = 3;
		else if (mMultiView.mSplitNow == 16)
			split = 4;
		else {
			return;
		}
		for (int y=0; y<split; y++) {
			for (int x=0; x<split; x++) {
				mVideoRect[y*split+x].left = (x%split)*width/split;
				mVideoRect[y*split+x].top = y*height/split;
				mVideoRect[y*split+x].right = mVideoRect[y*split+x].left + width/split;
				mVideoRect[y*split+x].bottom = mVideoRect[y*split+x].top + height/split;
				// Integer division can leave a thin strip at the right edge; a gap under 5 pixels
				// is absorbed, so the 1-pixel gap in the example moves right from 1078 to 1079.
				if ( (width - mVideoRect[y*split+x].right) < 5 &&
						width != mVideoRect[y*split+x].right) {
					mVideoRect[y*split+x].right = width;
				}
			}
		}
		mVideoRect[16].set(0,0,width,height);
	}

	public void clear() {
		clearCanvas(mMultiView.mSelectedWinIdx, mMultiView.mSplitNow);
	}
	/**
	 * Outlines the first mSplitMain rectangles. A selected index other than -1 must lie within 0
	 * to 16 to index mVideoRect.
	 */
	private void drawGrid(Canvas canvas) {
		mPaintGrid.setColor(Color.DKGRAY);
		if (mMultiView.mSplitNow != 1) {
			for (int i=0; i<mMultiView.mSplitMain; i++) {
				canvas.drawRect(mVideoRect[i], mPaintGrid);
			}
			if( mMultiView.mSelectedWinIdx != -1 ) {
				mPaintGrid.setColor(Color.RED);
				canvas.drawRect(mVideoRect[mMultiView.mSelectedWinIdx], mPaintGrid);
			}
		}else{
			canvas.drawRect(mVideoRect[16], mPaintGrid);
		}
	}

	/**
	 * lockCanvas returns null while the surface isn't ready; in that case nothing is drawn and
	 * selidx and split are not stored in the buddy either.
	 */
	public void clearCanvas(int selidx, int split) {
		Canvas canvas = mHolder.lockCanvas();
		if (canvas != null) {
			try {
				synchronized(mHolder) {
					mMultiView.mSelectedWinIdx = selidx;
					mMultiView.mSplitNow = split;
					NxMultiView.makeVideoRect(getWidth(), getHeight(), split, mVideoRect);
					// CLEAR mode resets every pixel to transparent, so outlines from an earlier
					// layout don't remain under the new grid.
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					drawGrid(canvas);
				}
			} finally {
				// In finally so the canvas is posted and unlocked even if drawing throws; a locked
				// canvas left unposted would block later lockCanvas calls.
				mHolder.unlockCanvasAndPost(canvas);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		return;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		NxRootNet net = NxAViewTab.getNet();
		if(net.getDevice().model == 7)// this model always shows a single window
		{
			mMultiView.mSelectedWinIdx = 1;
			mMultiView.mSplitNow = 1;
		}
		clearCanvas(mMultiView.mSelectedWinIdx, mMultiView.mSplitNow);
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
