/*
 * Renders camera frames onto a SurfaceView split into up to 16 windows, with text overlays, pinch
 * zoom and pan, tap and swipe gestures, and screenshot saving. Packet frames arrive through
 * drawVideo, which copies pixels into a per-channel CameraSurface and repaints that window; device
 * model 7 instead delivers finished bitmaps through onDraw to the single CameraSurfaceTrueN.
 * makeVideoRect fills the shared mVideoRect array (index 16 is the whole view), and drawVideo does
 * nothing until surfaceChanged has run clearCanvas and set mReady. Drawing holds the SurfaceHolder
 * as a lock, and one static Matrix carries the zoom and pan for every surface. Gestures go to an
 * OnEventListener, which can veto layout changes.
 */
package com.jalbeza.mprms.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements SurfaceHolder.Callback to learn when the surface can be drawn and
 * NxAPlayer.DrawCallback to receive model-7 frames.
 */
public class NxMultiView extends SurfaceView implements SurfaceHolder.Callback, NxAPlayer.DrawCallback{
    /**
     * Touch modes for onTouchEvent: DRAG after one finger lands, ZOOM after a second finger lands
     * far enough from the first, NONE once any finger lifts.
     */
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;

    /**
     * Zoom and pan shared by every surface and every instance because it is static;
     * CameraSurface.blitFrame replaces it with a fresh matrix when a channel's frame size changes,
     * which drops any zoom.
     */
    static Matrix matrix = new Matrix();
    /**
     * Each move rebuilds matrix from this snapshot plus the total offset or scale, so successive
     * moves do not compound.
     */
    Matrix savedMatrix = new Matrix(); //크기변환 이전의 이미지 매트릭스 값
    /**
     * Last matrix accepted by matrixTurning; when a pinch pushes the scale past 5, its translation
     * is restored so the image stays put.
     */
    static Matrix savedMatrix2 = new Matrix();
    int mode = NONE; // 화면 터치 모드
    int posX1 = 0, posX2 = 0, posY1 = 0, posY2 = 0;
    /**
     * Finger distance when the second finger lands; the pinch scale is the current distance
     * divided by this.
     */
    float oldDist = 3f;
    float newDist = 3f;
    PointF start = new PointF(); // 터치를 시작한 처음 위치
    PointF mid = new PointF(); // 두 손가락을 눌렀을 때의 중간 위치

    /**
     * Resolution labels looked up by osdResText, with pk.res_vstd choosing the row and
     * pk.resolution the column; drawOSD uses this table unless the DVR info group is 11 or 12.
     */
    public final static String[][] OSD_RES = {
        { "360*240", "720*240", "720*480", "640*360", "1280*360", "1280*720", "960*540","1920*540","1920*1080", "480*240", "960*240", "960*480" },
        { "360*288", "720*288", "720*576", "640*360", "1280*360", "1280*720", "960*540","1920*540","1920*1080", "480*288", "960*288", "960*576" }
    };

    /**
     * Table used when info.group is 11; its rows have 14 entries instead of 12, so resolution
     * codes 12 and 13 produce text only here.
     */
    public final static String[][] OSD_RES_HDS = {
    	{ "320*240", "720*240", "720*480", "640*360", "1280*360", "1280*720","960*540","1920*540","1920*1080", "480*240", "960*240", "960*480", "480*270", "320*180"},
    	{ "320*240", "720*240", "720*480", "640*360", "1280*360", "1280*720","960*540","1920*540","1920*1080", "480*288", "960*288", "960*576", "480*270", "320*180" }
    };
    /**
     * Table used when info.group is 12.
     */
    public final static String[][] OSD_RES_HP = {
    	{ "320*240", "720*240", "720*480", "640*360", "1280*360", "1280*720","960*540","1920*540","1920*1080", "480*240", "960*240", "960*480"},
    	{ "320*288", "720*240", "720*480", "640*360", "1280*360", "1280*720","960*540","1920*540","1920*1080", "480*288", "960*288", "960*576" }
    };

    /**
     * Layout shown now: 1 while a single window is maximised, otherwise normally equal to
     * mSplitMain.
     */
    public int mSplitNow=1;
    /**
     * Layout of the multi-window view, restored by a double tap from full view; it also bounds the
     * windows that take taps and show labels.
     */
    public int mSplitMain=1;
    /**
     * Window index within the layout, not a channel number; net.GetChIdx maps it to a channel.
     */
    public int mSelectedWinIdx=0;
    /**
     * True while a channel has shown no frame since the last layout clear, which makes
     * drawGridText print its label; redrawCanvas sets it false after drawing, and takeScreenshot
     * refuses channels still flagged.
     */
    private boolean mShowLogo[] = new boolean[17];
    /**
     * Entries 0 to 15 follow the layout computed by makeVideoRect, and entry 16 always covers the
     * whole view.
     */
    private static Rect [] mVideoRect;

    private SimpleGestureListener mGestureListener;
    private GestureDetector mGestureDetector;

    private OnEventListener mEventListener;
    /**
     * Set by refreshLayout; while false, redrawCanvas ignores packets and drawGridText shows
     * mMsg[16] instead of channel labels.
     */
    boolean mFirstFrameCheck=false;
    private Rect mTempRect = new Rect();
    private Rect mTempRect2 = new Rect();
    /**
     * Per-channel label text, "CH1" to "CH16" by default, with index 16 holding a full-view
     * message that starts empty.
     */
    private String mMsg[];
    String mFormat = "%d-%02d-%02d %02d:%02d:%02d";
    /**
     * Formatted timestamps per channel, rebuilt by setTime from the scratch tm structures in mTM
     * just before each OSD draw.
     */
    String mTime[];
    NxDef.tm_t[] mTM;
    private Paint mPaintGrid = new Paint();
    private Paint mPaintOsd = new Paint();
    /**
     * One-shot request set by takeScreenshot and cleared by makeScreenshot or makeScreenshotTrueN
     * on the next matching frame.
     */
    private boolean mbScreenShot = false;
    /**
     * Offscreen bitmap reused across screenshots and reallocated only when the view size changes.
     */
    private Bitmap mBitmapScreenShot =null;
    /**
     * Counter appended to screenshot names so captures made within the same second get distinct
     * files.
     */
    private int mBitmapScreenShotNum = 0;
    /**
     * One surface per channel, created lazily in drawVideo and allocated only for devices other
     * than model 7.
     */
    private static CameraSurface [] mSurfaceArray;
    /**
     * Single surface for model 7, whose frames come already decoded through onDraw.
     */
    private static CameraSurfaceTrueN mSurface;

    private SurfaceHolder mHolder;
    /**
     * Set by surfaceChanged and cleared by surfaceDestroyed; drawVideo and getWindow do nothing
     * while it is false.
     */
    private boolean mReady;

    /**
     * Last packet passed to redrawCanvas, reused by touchRedraw and by matrixTurning to find the
     * current channel's surface.
     */
    public static NxPacket savedPk;
    /**
     * Last frame received through onDraw, repainted by touch redraws on model 7.
     */
    public Bitmap mBitmap;

    /**
     * Captured once at construction and used by onTouchEvent to pick the redraw path; other
     * methods fetch the net again from NxAViewTab.
     */
    NxRootNet net = NxAViewTab.getNet();
    /**
     * Text sizes and offsets in pixels, chosen from screen density in the constructor.
     */
    int gridSize = 0;
    int osdSize = 0;
    int densityDpi = 0;
    int osdfmh = 0;
    int gridtexty = 0;

    public NxMultiView(Context context, AttributeSet attrs) {
        super(context, attrs);

        NxLog.d("Create NxMultiView");

        // Reads the density through the host activity's window manager, so that activity must
        // exist before this view is inflated.
        WindowManager wm = NxAViewTab.mViewTab.getWindowManager();
        Display dp = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        dp.getMetrics(metrics);
        densityDpi = metrics.densityDpi;
        NxLog.e("NxMultiView dpi : " + densityDpi);

        // Three tiers: up to DENSITY_HIGH (240 dpi), up to DENSITY_XHIGH (320 dpi), and above; a
        // 480 dpi screen, for example, gets 48 px grid text, 24 px OSD text, a 21 px OSD line and
        // a 130 px label offset.
        if(densityDpi <= DisplayMetrics.DENSITY_HIGH) {
        	gridSize = 30;
        	osdSize = 14;
        	osdfmh = 15;
        	gridtexty = 80;
        }
        else if(DisplayMetrics.DENSITY_HIGH < densityDpi && densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
        	gridSize = 30;
        	osdSize = 14;
        	osdfmh = 16;
        	gridtexty = 90;
        }
        else {
        	gridSize = 48;
        	osdSize = 24;
        	osdfmh = 21;
        	gridtexty = 130;
        }

        mReady = false;
        mPaintGrid.setTextSize(gridSize);
        mPaintGrid.setStyle(Style.FILL);
        mPaintOsd.setAntiAlias(true);
        mPaintOsd.setTextSize(osdSize);

        // Surface callbacks drive the lifecycle: surfaceChanged first lays out the windows and
        // enables drawing.
        mHolder = getHolder();
        mHolder.addCallback(this);

        // Model 7 gets the single bitmap surface and other models the per-channel array, so the
        // constructor sets only one of the two static fields.
        if( net.getDevice().model == 7 ) mSurface = new CameraSurfaceTrueN();
        else mSurfaceArray = new CameraSurface[16];

        // Arrays hold 17 entries: 16 channels or windows plus the full-view slot at index 16.
        mVideoRect = new Rect[17];
        mMsg = new String[17];
        mTime = new String[17];
        mTM = new NxDef.tm_t[17];
        for(int i=0; i<17; i++) {
            mVideoRect[i] = new Rect();
            mShowLogo[i] = true;
            mMsg[i] = "CH"+(i+1);
            mTime[i] = new String();
            mTM[i] = new NxDef.tm_t();
        }
        mMsg[16] = "";

        mGestureListener = new SimpleGestureListener();
        mGestureDetector = new GestureDetector(getContext(), mGestureListener);
    }

    /**
     * Lets callers gate drawing independently of the surface callbacks.
     */
    public void SetReady(boolean ready) {
    	mReady = ready;
    }

    /**
     * Captures layout, selection, label texts and logo flags under the holder lock so a frame
     * being drawn cannot change them halfway; setSaveBundle reads the same keys back.
     */
    public Bundle getSaveBundle() {

		Bundle bundle = new Bundle();
		synchronized(mHolder){
			bundle.putInt("mSplitNow" ,mSplitNow);
			bundle.putInt("mSplitMain",mSplitMain);
			bundle.putInt("mSelectedWinIdx", mSelectedWinIdx);
			bundle.putStringArray("mMsg",mMsg);
			bundle.putBooleanArray("mShowLogo",mShowLogo);
			bundle.putBoolean("mFirstFrameCheck",mFirstFrameCheck);

			return bundle;
		}
    }

    /**
     * The bundle should carry every key getSaveBundle writes; a missing int key reads as 0 and a
     * missing array as null.
     */
    public void setSaveBundle(Bundle bundle) {
		synchronized(mHolder){
			mSplitNow	 	  = bundle.getInt("mSplitNow");
			mSplitMain 		  = bundle.getInt("mSplitMain");
			mSelectedWinIdx   = bundle.getInt("mSelectedWinIdx");
			mMsg              = bundle.getStringArray("mMsg");
			mShowLogo         = bundle.getBooleanArray("mShowLogo");
			mFirstFrameCheck  = bundle.getBoolean("mFirstFrameCheck");
		}
    }

    /**
     * Wraps the superclass state under "MultiView" beside the same fields getSaveBundle writes, so
     * onRestoreInstanceState can unwrap both.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
		Parcelable p = super.onSaveInstanceState();
		Bundle bundle = new Bundle();

		synchronized(mHolder){
			bundle.putInt("mSplitNow" ,mSplitNow);
			bundle.putInt("mSplitMain",mSplitMain);
			bundle.putInt("mSelectedWinIdx", mSelectedWinIdx);
			bundle.putStringArray("mMsg",mMsg);
			bundle.putBooleanArray("mShowLogo",mShowLogo);
			bundle.putBoolean("mFirstFrameCheck",mFirstFrameCheck);
			bundle.putParcelable("MultiView", p);

			return bundle;
		}
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
		// Expects the Bundle built by onSaveInstanceState; the fields are restored first and the
		// wrapped superclass state is handed back afterwards.
		Bundle bundle = (Bundle)state;
		if(bundle != null) {
			synchronized(mHolder){
				mSplitNow 		  = bundle.getInt("mSplitNow");
				mSplitMain 		  = bundle.getInt("mSplitMain");
				mSelectedWinIdx   = bundle.getInt("mSelectedWinIdx");
				mMsg              = bundle.getStringArray("mMsg");
				mShowLogo         = bundle.getBooleanArray("mShowLogo");
				mFirstFrameCheck  = bundle.getBoolean("mFirstFrameCheck");
			}
			super.onRestoreInstanceState(bundle.getParcelable("MultiView"));

		}
    }

    public int GetSelectedWindowIdx() {
    	return mSelectedWinIdx;
    }

    public int GetNowSplitMode() {
    	return mSplitNow;
    }

    public int GetMainSplitMode() {
    	return mSplitMain;
    }

    /**
     * Arms first-frame drawing, sets the main layout and the shown layout (a splitnow of -1 means
     * the same as split), then rebuilds and clears the windows.
     */
    public void refreshLayout(int split, int splitnow) {
    	mFirstFrameCheck = true;
    	mSplitMain = split;
    	if (splitnow == -1) mSplitNow = mSplitMain;
    	else mSplitNow = splitnow;
    	// Keeps the selection inside the layout: split 9 with window 10 selected resets it to 0,
    	// since 10 >= 9.
    	if (mSelectedWinIdx >= mSplitMain) mSelectedWinIdx = 0;
    	NxLog.d("refreshLayout "+mSplitMain+" "+ mSplitNow);
    	clearCanvas(mSplitNow);
    }

    /**
     * Fills rect for a layout of 1, 2, 4, 5, 6, 7, 8, 9, 10, 13 or 16 windows, using the last
     * pixel column and row as the far edge; any other value leaves entries 0 to 15 unchanged, and
     * entry 16 is always the whole area.
     */
    public static void makeVideoRect(int FullWidth, int FullHeight, int splitnow, Rect[] rect) {
        int w = FullWidth-1;
        int h = FullHeight-1;
        int sp = -1;

        // The grid layouts share one loop: each case sets sp only when splitnow matches it and
        // falls through, so sp ends as the grid side of 1, 2, 3 or 4.
        switch (splitnow) {
        case 1:
        		if (splitnow == 1) sp = 1;
            case 4:
            	if (splitnow == 4) sp = 2;
            case 9:
            	if (splitnow == 9) sp = 3;
            case 16:
            	if (splitnow == 16) sp = 4;
                for (int i = 0; i < sp; i++) {
                    for (int j = 0; j < sp; j++) {

                        // Example: a 1281 by 721 view with layout 4 gives w 1280, h 720, sp 2;
                        // window 1 (i 0, j 1) spans left 640, top 0, right 1280, bottom 360.
                        makeVideoRectSplit(rect, i*sp+j, w,
                                (j%sp)*w/sp,
                                (i)*h/sp,
                                w/sp,
                                h/sp);
                    }
                }
                break;
            // Two side-by-side halves of full height.
            case 2:
                makeVideoRectSplit(rect, 0, w, 0,0,w/2,h);
                makeVideoRectSplit(rect, 1, w, w/2,0,w/2,h);
                break;
            // One window over the top three quarters, then four quarter-width windows along the
            // bottom row.
            case 5:
                sp = 4;

                int idx = 0;

                makeVideoRectSplit(rect, idx++, w, 0, 0, w, h*3/sp);
                for (int i = 0; i < sp; i++) {
                    makeVideoRectSplit(rect, idx++, w, i*w/sp,h*3/sp, w/sp, h/sp);
                }
                break;
            // A two-thirds window at top left, two one-third windows stacked to its right, and
            // three along the bottom third.
            case 6:
                sp = 3;
                idx = 0;

                makeVideoRectSplit(rect, idx++, w, 0, 0, w*2/sp, h*2/sp);
                makeVideoRectSplit(rect, idx++, w, w*2/sp, 0, w/sp, h/sp);
                makeVideoRectSplit(rect, idx++, w, w*2/sp, h*1/sp, w/sp, h/sp);
                for (int i = 0; i < sp; i++) {
                    makeVideoRectSplit(rect, idx++, w, i*w/sp,h*2/sp, w/sp, h/sp);
                }
                break;
            // Three quarter-screen windows in the top-left, top-right and bottom-left quadrants,
            // with the bottom-right quadrant split into four small windows in row order.
            case 7:
                sp = 4;
                idx = 0;

                makeVideoRectSplit(rect, idx++, w, 0,0, w*2/sp, h*2/sp);
                makeVideoRectSplit(rect, idx++, w, w*2/sp,0, w*2/sp, h*2/sp);
                makeVideoRectSplit(rect, idx++, w, 0,h*2/sp, w*2/sp, h*2/sp);

                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 2; j++) {
                        makeVideoRectSplit(rect, idx++, w, (j+2)*w/sp, (i+2)*h/sp, w/sp, h/sp);
                    }
                }
                break;
            // A three-quarter window at top left, three small windows down the right column, and
            // four along the bottom row.
            case 8:
                sp = 4;
                idx = 0;

                makeVideoRectSplit(rect, idx++, w, 0,0, w*3/sp, h*3/sp);
                makeVideoRectSplit(rect, idx++, w, w*3/sp,0, w/sp, h/sp);
                makeVideoRectSplit(rect, idx++, w, w*3/sp,h*1/sp, w/sp, h/sp);
                makeVideoRectSplit(rect, idx++, w, w*3/sp,h*2/sp, w/sp, h/sp);

                for (int i = 0; i < sp; i++) {
                    makeVideoRectSplit(rect, idx++, w, i*w/sp,h*3/sp, w/sp, h/sp);
                }
                break;
            // Two half-width windows across the top half, then two rows of four small windows
            // below.
            case 10:
                sp = 4;
                idx = 0;

                makeVideoRectSplit(rect, idx++, w, 0,0, w*2/sp, h*2/sp);
                makeVideoRectSplit(rect, idx++, w, w*2/sp,0, w*2/sp, h*2/sp);

                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < sp; j++) {
                        makeVideoRectSplit(rect, idx++, w, j*w/sp, (i+2)*h/sp, w/sp, h/sp);
                    }
                }
                break;
            // Window 0 is the central 2 by 2 block, followed by the four top cells, the left and
            // right cells of the two middle rows, and the four bottom cells, giving 13 windows.
            case 13:
                sp = 4;
                idx = 0;

                makeVideoRectSplit(rect, idx++, w, w*1/sp, h*1/sp, w*2/sp, h*2/sp);
                for (int i = 0; i < sp; i++) makeVideoRectSplit(rect, idx++, w, i*w/sp, 0, w/sp, h/sp);

                makeVideoRectSplit(rect, idx++, w, 0, h*1/sp, w/sp, h/sp);
                makeVideoRectSplit(rect, idx++, w, w*3/sp, h*1/sp, w/sp, h/sp);
                makeVideoRectSplit(rect, idx++, w, 0, h*2/sp, w/sp, h/sp);
                makeVideoRectSplit(rect, idx++, w, w*3/sp, h*2/sp, w/sp, h/sp);

                for (int i = 0; i < sp; i++) {
                    makeVideoRectSplit(rect, idx++, w, i*w/sp,h*3/sp, w/sp, h/sp);
                }
                break;
        }

        rect[16].set(0, 0, w, h);
    }

    /**
     * Integer division can stop the last column a few pixels short, so a right edge under 5 px
     * from fullwidth is snapped to it. Example: w 1279 and sp 3 give width 426, and the third
     * column runs from 852 to 1278, 1 px short, so it becomes 1279.
     */
    public static void makeVideoRectSplit(Rect[] rect, int idx, int fullwidth, int left, int top,
            int width, int height) {
        rect[idx].left = left;
        rect[idx].top= top;
        rect[idx].right = left+width;
        rect[idx].bottom = top+height;
        if(fullwidth - rect[idx].right < 5 &&
           fullwidth != rect[idx].right) {
            rect[idx].right = fullwidth;
        }
    }

    /**
     * Repaints the current layout from scratch.
     */
    public void clear() {
        NxLog.d("clear : "+mSplitNow);
        clearCanvas(mSplitNow);
    }

    /**
     * Runs inside redrawCanvasTrueN under the holder lock: draws the frame and model-7 OSD over
     * the full view of the offscreen bitmap, saves it as channel 1 and posts the saved path to the
     * tab handler. The request flag is cleared even without a net, so each request is tried once.
     */
    public void makeScreenshotTrueN(Bitmap frame) {
    	NxRootNet net = NxAViewTab.getNet();

		if( net != null  ) {

			if (mBitmapScreenShot==null
				|| mBitmapScreenShot.getWidth() != getWidth()
				|| mBitmapScreenShot.getHeight() != getHeight()) {
				mBitmapScreenShot = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
			}

			Canvas c = new Canvas(mBitmapScreenShot);

			if( mSurface != null) {
				c.drawBitmap(frame, null, mVideoRect[16], null);
				drawOSD_TRUEN(c, net, mVideoRect[16]);

				String fullpath = SaveImage(mBitmapScreenShot, 1, ++mBitmapScreenShotNum);
				NxLog.d("fullpath : "+mBitmapScreenShotNum+"/ " +fullpath);
				// obj carries the path, which is an empty string if saving failed, and arg1
				// carries the channel, 0 here.
				Message msg = Message.obtain();
				msg.what = 6;
				msg.obj = fullpath;
				msg.arg1 = 0;
				NxAViewTab.getHandler().sendMessage(msg);
			}
		}

        mbScreenShot = false;
    }

    /**
     * Same flow for packet channels: the channel's last decoded bitmap is drawn without zoom over
     * the full view, its OSD added, and the file numbered by 1-based channel while the posted
     * message carries the 0-based channel in arg1.
     */
    public void makeScreenshot(NxPacket pk) {
        NxRootNet net = NxAViewTab.getNet();

		if( net != null  ) {

			if (mBitmapScreenShot==null
				|| mBitmapScreenShot.getWidth() != getWidth()
				|| mBitmapScreenShot.getHeight() != getHeight()) {
				mBitmapScreenShot = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
			}

			Canvas c = new Canvas(mBitmapScreenShot);

			if( mSelectedWinIdx != -1 && mSurfaceArray[pk.ch] != null) {
				c.drawBitmap(mSurfaceArray[pk.ch].mBitmap, null, mVideoRect[16], null);
				drawOSD(c, pk, net, mVideoRect[16]);

				String fullpath = SaveImage(mBitmapScreenShot, pk.ch+1, ++mBitmapScreenShotNum);
				Message msg = Message.obtain();
				msg.what = 6;
				msg.obj = fullpath;
				msg.arg1 = pk.ch;
				NxAViewTab.getHandler().sendMessage(msg);
			}
		}
        mbScreenShot = false;
    }

    /**
     * Only arms the request; the capture happens on the next frame that reaches the selected
     * window. For devices other than model 7 it is refused when the selected window maps to a
     * negative channel or that channel has shown no frame since the last clear.
     */
    public void takeScreenshot() {
        NxRootNet net = NxAViewTab.getNet();
        if( net != null ) {
			if( net.getDevice().model == 7 ) {
				mbScreenShot=true;
			} else {
	            int ch = net.GetChIdx(true, mSelectedWinIdx);
	            if( ch >= 0 && !mShowLogo[ch] )
	                mbScreenShot = true;
			}
        }
    }


    public void setOnEventListener(OnEventListener eventListener) {
        mEventListener = eventListener;
    }

    /**
     * Draws mMsg[1] in red at grid size, centred horizontally and gridtexty pixels below the
     * centre of the full view.
     */
    private void drawGridTextTrueN(Canvas canvas) {
        NxRootNet net = NxAViewTab.getNet();
        if( net == null ) return;
        mPaintGrid.setAntiAlias(true);
        mPaintGrid.setTextSize(gridSize);
        mPaintGrid.setColor(Color.RED);
        mPaintGrid.setTextAlign(Align.CENTER);

        canvas.drawText(mMsg[1], mVideoRect[16].left+mVideoRect[16].width()/2,
        			mVideoRect[16].top+mVideoRect[16].height()/2 + gridtexty, mPaintGrid);
    }

    /**
     * Paints placeholder text: in full view, either the selected channel's label before its first
     * frame or, while mFirstFrameCheck is false, the red full-view message mMsg[16] if it is
     * non-empty; in split view, each window of the main layout whose channel has shown no frame
     * gets its label 6 px below its centre.
     */
    private void drawGridText(Canvas canvas) {
        NxRootNet net = NxAViewTab.getNet();
        if( net == null ) return;
        mPaintGrid.setAntiAlias(true);
    	if (mSplitNow == 1) {
			if( mFirstFrameCheck ) {
			    int ch = net.GetChIdx(true, mSelectedWinIdx);
			    if (ch >=0 && mShowLogo[ch]) {
					mPaintGrid.setTextSize(osdSize);
					mPaintGrid.setColor(Color.LTGRAY);
					mPaintGrid.setTextAlign(Align.CENTER);

					canvas.drawText(mMsg[ch], mVideoRect[16].left+mVideoRect[16].width()/2,
										mVideoRect[16].top+mVideoRect[16].height()/2 + gridtexty, mPaintGrid);
			    }
			} else if( mMsg[16].length() > 0 ){
				mPaintGrid.setTextSize(gridSize);
				mPaintGrid.setColor(Color.RED );
				mPaintGrid.setTextAlign(Align.CENTER);

				canvas.drawText(mMsg[16], mVideoRect[16].left+mVideoRect[16].width()/2,
								mVideoRect[16].top+mVideoRect[16].height()/2 + gridtexty, mPaintGrid);
		    }
    	} else {
		    mPaintGrid.setTextSize(osdSize);
			mPaintGrid.setColor(Color.LTGRAY);
			mPaintGrid.setTextAlign(Align.CENTER);
    		// GetChIdx returning a negative index marks a window with no channel, which is
    		// skipped.
    		for (int i = 0; i < mSplitMain; i++) {
	    		int ch = net.GetChIdx(true, i);
			    if (ch >=0 && mShowLogo[ch]) {
					mPaintGrid.setAlpha(255);

					canvas.drawText(mMsg[ch],
							mVideoRect[i].left+mVideoRect[i].width()/2,
							mVideoRect[i].top+mVideoRect[i].height()/2 + 6,
							mPaintGrid);
			    }
    		}
    	}
    }

    /**
     * Draws a model-7 frame over the whole view: any armed screenshot first, then the zoomed
     * frame, the optional OSD and the red message. The finally block posts the canvas only if it
     * was locked.
     */
    private void redrawCanvasTrueN(Bitmap frame) {
        Canvas canvas = null;
        try {
            synchronized(mHolder) {
                NxRootNet net = NxAViewTab.getNet();
            	canvas = mHolder.lockCanvas();
            	if(canvas == null)
                    return;
                if (mbScreenShot) {
                    makeScreenshotTrueN(frame);
                }
				// Insetting left and top by one pixel leaves a one-pixel border at the window's
				// top and left edges.
				mTempRect.set(mVideoRect[16].left+1, mVideoRect[16].top+1, mVideoRect[16].right, mVideoRect[16].bottom );
		        mSurface.drawInRect(canvas, mTempRect, frame);


                if (NxAViewScreenTrueN.mbShowOSD) drawOSD_TRUEN(canvas, net, mVideoRect[16]);
                drawGridTextTrueN(canvas);
            }
        } finally {
            if(canvas != null)
                mHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * In full view only packets for the selected window's channel pass, and the whole surface is
     * locked; in split view only the packet's window is locked, so the other windows keep their
     * last image.
     */
    private void redrawCanvas(NxPacket pk) {
        Canvas canvas = null;
        try {
            synchronized(mHolder) {
                NxRootNet net = NxAViewTab.getNet();

                if(!mFirstFrameCheck)
                    return;

                if (mSurfaceArray == null) return;

                // Only a packet for the selected window fulfils a pending screenshot.
                if (mbScreenShot && pk.windowid == mSelectedWinIdx) {
                    makeScreenshot(pk);
                }

                // Stored even when the channel check below skips the draw; touchRedraw repeats
                // that check against the selected channel.
                savedPk = pk;

                if (mSplitNow == 1) {
                    int ch = net.GetChIdx(true, mSelectedWinIdx);
                    if(pk.ch != ch) {
                        NxLog.d("Invalid channel, skip!, ch "+ch + ", pk.ch "+pk.ch+", selwidx "+mSelectedWinIdx);
                        return;
                    }
                    canvas = mHolder.lockCanvas();
                    if(canvas == null) return;

                	mTempRect.set(mVideoRect[16].left+1, mVideoRect[16].top+1, mVideoRect[16].right, mVideoRect[16].bottom );
                    mSurfaceArray[pk.ch].drawInRect(canvas, mTempRect);
                    if (NxAViewScreen.mbShowOSD) drawOSD(canvas, pk, net, mTempRect);

                } else {
                	mTempRect.set(mVideoRect[pk.windowid].left+1, mVideoRect[pk.windowid].top+1, mVideoRect[pk.windowid].right, mVideoRect[pk.windowid].bottom );
                    // lockCanvas(Rect) may rewrite the rectangle it receives to the actual dirty
                    // area, so a copy is passed and mTempRect stays the exact draw target.
                    mTempRect2.set(mTempRect);
                    canvas = mHolder.lockCanvas(mTempRect2);
                    if(canvas == null) return;
                    mSurfaceArray[pk.ch].drawInRect(canvas, mTempRect);
                    if (NxAViewScreen.mbShowOSD) drawOSD(canvas, pk, net, mVideoRect[pk.windowid]);
                }
                // Marks the channel as having shown a frame, so drawGridText stops printing its
                // placeholder.
                mShowLogo[pk.ch] = false;
                drawGridText(canvas);
            }
        } finally {
            if(canvas != null)
                mHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Repaints the last model-7 frame with the current zoom and pan during a touch move; a null
     * frame paints the view black.
     */
    public void touchRedrawTrueN(Bitmap frame) {
    	NxRootNet net = NxAViewTab.getNet();
        Canvas c = null;
        try {
            synchronized(mHolder) {
                c = mHolder.lockCanvas();

                if(c != null) {
	                mTempRect.set(mVideoRect[16].left+1, mVideoRect[16].top+1, mVideoRect[16].right, mVideoRect[16].bottom );
			        mSurface.drawInRect(c,mTempRect, frame);
			        if (NxAViewScreen.mbShowOSD) drawOSD_TRUEN(c, net, mVideoRect[16]);
                } else {
                    return;
                }
			}
		} finally {
            if(c != null)
                mHolder.unlockCanvasAndPost(c);
		}
    }

    /**
     * Repaints the selected channel's last bitmap at full view with the current zoom and pan,
     * skipping when the last packet belongs to another channel.
     */
    public void touchRedraw() {
        Canvas c = null;
        try {
            synchronized(mHolder) {
            	NxRootNet net = NxAViewTab.getNet();
            	// Nothing to repaint before the first frame has been drawn.
            	if(savedPk == null) return;
            	c = mHolder.lockCanvas();

                int ch = net.GetChIdx(true, mSelectedWinIdx);
                if(savedPk.ch != ch) {
                    NxLog.d("Invalid channel, skip!, ch "+ch + ", pk.ch "+savedPk.ch+", selwidx "+mSelectedWinIdx);
                    return;
                }

                if(c != null) {
	                mTempRect.set(mVideoRect[16].left+1, mVideoRect[16].top+1, mVideoRect[16].right, mVideoRect[16].bottom );
	                mSurfaceArray[savedPk.ch].drawInRect(c, mTempRect);
	                if (NxAViewScreen.mbShowOSD) drawOSD(c, savedPk, net, mTempRect);
                } else {
                    return;
                }
            }
        } finally {
            if(c != null)
                mHolder.unlockCanvasAndPost(c);
        }
    }

    /**
     * Returns the full-view rectangle in single-window mode, otherwise entry idx; null before the
     * surface is ready or when idx is out of range, since the exception becomes null. The shared
     * array entry itself is returned, so changing it changes the layout.
     */
    public Rect getWindow(int ch, int idx) {
        try {
            Rect rect = null;
            if (mReady) {
				if (mSplitNow == 1) rect = mVideoRect[16];
				else rect = mVideoRect[idx];
			}
			return rect;
        } catch(Exception e) {
			return null;
		}
    }

    public void drawVideoTrueN(Bitmap frame) {
        redrawCanvasTrueN(frame);
    }

    /**
     * Entry point for packet frames: the window index must be 0 to 16 and the channel 0 to 15; the
     * channel's surface is created on first use, filled with the packet's pixels and repainted.
     */
    public void drawVideo(NxPacket pk) {
        if(mReady) {
            if (pk.windowid < 0 || pk.windowid >= mVideoRect.length) {
                NxLog.d("Warning pk.wid "+pk.windowid+", ch "+pk.ch+", "+mReady);
                return;
            }
            if (pk.ch < 0 || pk.ch >= mSurfaceArray.length) {
                NxLog.d("Warning pk.ch "+pk.ch+", wid "+pk.windowid+", "+mReady);
                return;
            }
            if(mSurfaceArray[pk.ch] == null) {
                // A new surface has no bitmap yet, so clear has no effect until blitFrame
                // allocates one.
                mSurfaceArray[pk.ch] = new CameraSurface();
                mSurfaceArray[pk.ch].clear();
            }
            CameraSurface surface = mSurfaceArray[pk.ch];
            surface.blitFrame(pk);
            redrawCanvas(pk);
        }
    }

    /**
     * Converts pk.time into the channel's tm structure and formats it with the date when ft is
     * true, or as hh:mm:ss otherwise; the OSD draw that follows reads mTime[pk.ch].
     */
    void setTime(NxPacket pk, boolean ft) {
        NxDef.to_tm(pk.time, mTM[pk.ch]);
        if (ft) {
            mTime[pk.ch] = String.format(mFormat,
                            mTM[pk.ch].tm_year, mTM[pk.ch].tm_mon, mTM[pk.ch].tm_mday,
                            mTM[pk.ch].tm_hour, mTM[pk.ch].tm_min, mTM[pk.ch].tm_sec);
        } else {
            mTime[pk.ch] = String.format("%02d:%02d:%02d",
                            mTM[pk.ch].tm_hour, mTM[pk.ch].tm_min, mTM[pk.ch].tm_sec);
        }
    }

    /**
     * Compact OSD for layouts of more than 7 windows: time and channel title on the first two
     * lines, event tags one line above the bottom, and LIVE or SEARCH with speed at the top right.
     */
    private void drawOSD_Brief(Canvas canvas, NxPacket pk, NxRootNet netObj, Rect rc) {
        float fmw = mPaintOsd.measureText("M");
        float fmh = osdfmh;
        float tmpw = 0;
        float xmargin = 2;
        float ymargin = fmh;
        NxDevice dev = netObj.getDevice();
        NxDvrInfo info = netObj.GetDvrInfo();
        if( info == null || dev == null ) return; // 필요한지 체크요망!!!

        setTime(pk, false);

        mPaintOsd.setTextAlign(Align.LEFT);

        mPaintOsd.setARGB(255,255,255,0);
        canvas.drawText(mTime[pk.ch], rc.left+xmargin, rc.top+fmh, mPaintOsd);

        mPaintOsd.setARGB(255,0,174,239); // blue
        canvas.drawText(info.chTitle[pk.ch], rc.left+xmargin, rc.top+2*fmh, mPaintOsd);

        if( pk.evt_md != 0 ){ // blue
            mPaintOsd.setARGB(255,0,0,255);
            canvas.drawText("MD", rc.left+xmargin, rc.bottom-fmh, mPaintOsd);
        }

        // Tags sit in fixed slots two "M" widths apart, so each keeps its place whether or not
        // earlier ones show; with a 10 px M the slots start 0, 20, 40, 63, 83 and 103 px from the
        // margin, VL getting 3 px extra.
        tmpw += fmw*2;
        if( pk.evt_ss != 0 ){ // red
            mPaintOsd.setARGB(255, 255, 0, 0);
            canvas.drawText("SS", rc.left+xmargin+tmpw, rc.bottom-fmh, mPaintOsd);
        }

        tmpw += fmw*2;
        if( pk.evt_rec != 0 ){ // red
            mPaintOsd.setARGB(255, 255, 0, 0);
            canvas.drawText("REC", rc.left+xmargin+tmpw, rc.bottom-fmh, mPaintOsd);
        }

        tmpw += fmw*2+3;
        if( pk.evt_vl != 0 ){ // red
            mPaintOsd.setARGB(255,255,0,0);
            canvas.drawText("VL", rc.left+xmargin+tmpw, rc.bottom-fmh, mPaintOsd);
        }

        tmpw += fmw*2;
        if( pk.evt_mu != 0 ){ // blue
            mPaintOsd.setARGB(255,0,0,255);
            canvas.drawText("MU", rc.left+xmargin+tmpw, rc.bottom-fmh, mPaintOsd);
        }

        tmpw += fmw*2;
        if( pk.evt_ua != 0 ){ // blue
            mPaintOsd.setARGB(255,0,0,255);
            canvas.drawText("UA", rc.left+xmargin+tmpw, rc.bottom-fmh, mPaintOsd);
        }

        mPaintOsd.setTextAlign(Align.RIGHT);
        // now_type 0 is drawn as LIVE; any other value as SEARCH, with the speed below it, so
        // search_spd 4 shows "4x".
        if(pk.now_type == 0) {
            mPaintOsd.setARGB(255,0,174,239); // blue
            canvas.drawText("LIVE", rc.right-1, rc.top+ymargin, mPaintOsd);
        }
        else
        {
            mPaintOsd.setARGB(255,255,0,0); // red
            canvas.drawText("SEARCH", rc.right-1, rc.top+ymargin, mPaintOsd);
            mPaintOsd.setARGB(255,136, 136, 136); // gray
            canvas.drawText( "" + pk.search_spd + "x", rc.right-1, rc.top+2*ymargin, mPaintOsd );
        }
    }

    /**
     * Model-7 overlay: right-aligned "LIVE" on the first line and the device name on the second,
     * both blue.
     */
    private void drawOSD_TRUEN(Canvas canvas, NxRootNet netObj, Rect rc) {
        float fmh = osdfmh;
        float ymargin = fmh;

        mPaintOsd.setTextAlign(Align.RIGHT);
        mPaintOsd.setARGB(255,0,174,239); // blue
        canvas.drawText("LIVE", rc.right-1, rc.top+ymargin, mPaintOsd);

		canvas.drawText(netObj.getDevice().name, rc.right-1, rc.top+2*fmh, mPaintOsd);
    }

    /**
     * The same two lines for model 1 devices; the packet is not read.
     */
    private void drawOSD_IP110(Canvas canvas, NxPacket pk, NxRootNet netObj, Rect rc) {
        float fmh = osdfmh;
        float ymargin = fmh;

        mPaintOsd.setTextAlign(Align.RIGHT);
        mPaintOsd.setARGB(255,0,174,239); // blue
        canvas.drawText("LIVE", rc.right-1, rc.top+ymargin, mPaintOsd);

		canvas.drawText(netObj.getDevice().name, rc.right-1, rc.top+2*fmh, mPaintOsd);
    }

    /**
     * Full OSD for model 5, which prints the source size from w_org and h_org instead of a table
     * label; above 7 windows it falls back to the brief form.
     */
    private void drawOSD_3R(Canvas canvas, NxPacket pk, NxRootNet netObj, Rect rc) {
        NxDevice dev = netObj.getDevice();
        NxDvrInfo info = netObj.GetDvrInfo();

        if( info == null || dev == null ) return; // 필요한지 체크요망!!!

        if (mSplitNow > 7) {
            drawOSD_Brief(canvas, pk, netObj, rc);
            return;
        }

        float fmw = mPaintOsd.measureText("M");
        float fmh = osdfmh;
        float tmpw = 0;
        float xmargin = 2;
        float ymargin = fmh;

        setTime(pk, true);

        mPaintOsd.setTextAlign(Align.LEFT);

        mPaintOsd.setARGB(255,255,255,0);
        canvas.drawText(mTime[pk.ch], rc.left+xmargin, rc.top+fmh, mPaintOsd);

		mPaintOsd.setARGB(255,0,174,239); // blue
		canvas.drawText(dev.name, rc.left+xmargin, rc.top+2*fmh, mPaintOsd);

        mPaintOsd.setARGB(255,0,174,239); // blue
        canvas.drawText(info.chTitle[pk.ch], rc.left+xmargin, rc.top+3*fmh, mPaintOsd);

        mPaintOsd.setARGB(255,136, 136, 136); // gray
        // For example, w_org 1920 and h_org 1080 print "1920*1080" at the bottom left.
        canvas.drawText(String.format("%d*%d",pk.w_org,pk.h_org),
                rc.left+xmargin, rc.bottom-2, mPaintOsd);

        if( pk.evt_md != 0 ){ // blue
            mPaintOsd.setARGB(255,0,0,255);
            canvas.drawText("MD", rc.left+xmargin, rc.bottom-fmh, mPaintOsd);
        }

        tmpw += fmw*2;
        if( pk.evt_ss != 0 ){ // red
            mPaintOsd.setARGB(255, 255, 0, 0);
            canvas.drawText("SS", rc.left+xmargin+tmpw, rc.bottom-fmh, mPaintOsd);
        }

        tmpw += fmw*2;
        if( pk.evt_rec != 0 ){ // red
            mPaintOsd.setARGB(255, 255, 0, 0);
            canvas.drawText("REC", rc.left+xmargin+tmpw, rc.bottom-fmh, mPaintOsd);
        }

        tmpw += fmw*2 + 3;
        if( pk.evt_vl != 0 ){ // red
            mPaintOsd.setARGB(255,255,0,0);
            canvas.drawText("VL", rc.left+xmargin+tmpw, rc.bottom-fmh, mPaintOsd);
        }

        tmpw += fmw*2;
        if( pk.evt_mu != 0 ){ // blue
            mPaintOsd.setARGB(255,0,0,255);
            canvas.drawText("MU", rc.left+xmargin+tmpw, rc.bottom-fmh, mPaintOsd);
        }

        tmpw += fmw*2;
        if( pk.evt_ua != 0 ){ // blue
            mPaintOsd.setARGB(255,0,0,255);
            canvas.drawText("UA", rc.left+xmargin+tmpw, rc.bottom-fmh, mPaintOsd);
        }

        mPaintOsd.setTextAlign(Align.RIGHT);
        if(pk.now_type == 0) {
            mPaintOsd.setARGB(255,0,174,239); // blue
            canvas.drawText("LIVE", rc.right-1, rc.top+ymargin, mPaintOsd);
        }
        else
        {
            mPaintOsd.setARGB(255,255,0,0); // red
            canvas.drawText("SEARCH", rc.right-1, rc.top+ymargin, mPaintOsd);
            mPaintOsd.setARGB(255,136, 136, 136); // gray
            canvas.drawText( "" + pk.search_spd + "x", rc.right-1, rc.top+2*ymargin, mPaintOsd );
        }

        mPaintOsd.setARGB(255,136, 136, 136); // gray
        // Frame rate with one decimal at the bottom right: 29.97 shows "30.0".
        canvas.drawText(String.format("%.1f",pk.fps), rc.right-1, rc.bottom-1, mPaintOsd);
    }

    /**
     * Chooses the overlay by device model (1 and 5 have their own), then by layout (more than 7
     * windows use the brief form); the full form stacks time, device name and channel title at top
     * left, resolution at bottom left, event tags one line higher, live or search state at top
     * right and frame rate at bottom right.
     */
    private void drawOSD(Canvas canvas, NxPacket pk, NxRootNet netObj, Rect rc) {
        NxDevice dev = netObj.getDevice();
        NxDvrInfo info = netObj.GetDvrInfo();

        if( info == null || dev == null ) return; // 필요한지 체크요망!!!

        if (dev.model == 1) {
            drawOSD_IP110(canvas, pk, netObj, rc);
            return;
        }
        if (dev.model == 5) {
            drawOSD_3R(canvas, pk, netObj, rc);
            return;
        }
        if (mSplitNow > 7) {
            drawOSD_Brief(canvas, pk, netObj, rc);
            return;
        }

        // fmw is the width of "M" in the OSD paint and fmh the density-based line height;
        // baselines sit at multiples of fmh from the top.
        float fmw = mPaintOsd.measureText("M");
        float fmh = osdfmh;
        float tmpw = 0;
        float xmargin = 2;
        float ymargin = fmh;

        setTime(pk, true);

        mPaintOsd.setTextAlign(Align.LEFT);

        mPaintOsd.setARGB(255,255,255,0);
        canvas.drawText(mTime[pk.ch], rc.left+xmargin, rc.top+fmh, mPaintOsd);

		mPaintOsd.setARGB(255,0,174,239); // blue
        canvas.drawText(dev.name, rc.left+xmargin, rc.top+fmh*2, mPaintOsd);

        mPaintOsd.setARGB(255,0,174,239); // blue
        canvas.drawText(info.chTitle[pk.ch], rc.left+xmargin, rc.top+fmh*3, mPaintOsd);

        mPaintOsd.setARGB(255,136, 136, 136); // gray
        // Group 12 with res_vstd 0 and resolution 0 shows "320*240", where the default table would
        // show "360*240".
        if (info.group == 11)
			canvas.drawText(osdResText(OSD_RES_HDS, pk.res_vstd, pk.resolution),
	                rc.left+xmargin, rc.bottom-2, mPaintOsd);
        else if (info.group == 12)
			canvas.drawText(osdResText(OSD_RES_HP, pk.res_vstd, pk.resolution),
		                rc.left+xmargin, rc.bottom-2, mPaintOsd);
        else
			canvas.drawText(osdResText(OSD_RES, pk.res_vstd, pk.resolution),
                rc.left+xmargin, rc.bottom-2, mPaintOsd);


        if( pk.evt_md != 0 ){ // blue
            mPaintOsd.setARGB(255,0,0,255);
            canvas.drawText("MD", rc.left+xmargin, rc.bottom-fmh, mPaintOsd);
        }

        tmpw += fmw*2;
        if( pk.evt_ss != 0 ){ // red
            mPaintOsd.setARGB(255, 255, 0, 0);
            canvas.drawText("SS", rc.left+xmargin+tmpw, rc.bottom-fmh, mPaintOsd);
        }

        tmpw += fmw*2;
        if( pk.evt_rec != 0 ){ // red
            mPaintOsd.setARGB(255, 255, 0, 0);
            canvas.drawText("REC", rc.left+xmargin+tmpw, rc.bottom-fmh, mPaintOsd);
        }

        tmpw += fmw*2 + 3;
        if( pk.evt_vl != 0 ){ // red
            mPaintOsd.setARGB(255,255,0,0);
            canvas.drawText("VL", rc.left+xmargin+tmpw, rc.bottom-fmh, mPaintOsd);
        }

        tmpw += fmw*2;
        if( pk.evt_mu != 0 ){ // blue
            mPaintOsd.setARGB(255,0,0,255);
            canvas.drawText("MU", rc.left+xmargin+tmpw, rc.bottom-fmh, mPaintOsd);
        }

        tmpw += fmw*2;
        if( pk.evt_ua != 0 ){ // blue
            mPaintOsd.setARGB(255,0,0,255);
            canvas.drawText("UA", rc.left+xmargin+tmpw, rc.bottom-fmh, mPaintOsd);
        }

        mPaintOsd.setTextAlign(Align.RIGHT);
        if(pk.now_type == 0) {
            mPaintOsd.setARGB(255,0,174,239); // blue
            canvas.drawText("LIVE", rc.right-1, rc.top+ymargin, mPaintOsd);
        }
        else
        {
            mPaintOsd.setARGB(255,255,0,0); // red
            canvas.drawText("SEARCH", rc.right-1, rc.top+ymargin, mPaintOsd);
            mPaintOsd.setARGB(255,136, 136, 136); // gray
            canvas.drawText( "" + pk.search_spd + "x", rc.right-1, rc.top+fmh*2, mPaintOsd );
        }

        mPaintOsd.setARGB(255,136, 136, 136); // gray
        canvas.drawText(String.format("%.1f",pk.fps), rc.right-1, rc.bottom-1, mPaintOsd);
    }

    /**
     * Returns an empty string for any out-of-range row or column instead of throwing: vstd 1 and
     * res 2 in OSD_RES give "720*576", while res 12 in OSD_RES gives "".
     */
    private static String osdResText(String[][] table, int vstd, int res) {
        if (vstd < 0 || vstd >= table.length || res < 0 || res >= table[vstd].length)
            return "";
        return table[vstd][res];
    }

    /**
     * Rebuilds the window rectangles for the current view size, clears to transparent and draws
     * placeholder text. If the surface cannot be locked, nothing changes, not even mSplitNow or
     * the rectangles. For model 7, split shapes the rectangles but mSplitNow and the logo flags
     * stay as they are.
     */
    public void clearCanvas(int split) {
        Canvas canvas = null;
        try {
            synchronized(mHolder) {
                canvas = mHolder.lockCanvas();
                if(canvas == null)
                    return;
                NxRootNet net = NxAViewTab.getNet();
                // A missing net is handled like a packet device.
                if(net == null || net.getDevice().model != 7) {
					mSplitNow = split;
					for (int i = 0; i < 16; i++) mShowLogo[i] = true;
					makeVideoRect(getWidth(), getHeight(), split, mVideoRect);
					canvas.drawColor(0, PorterDuff.Mode.CLEAR);
					drawGridText(canvas);
                } else {
                    makeVideoRect(getWidth(), getHeight(), split, mVideoRect);
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    drawGridTextTrueN(canvas);
                }
            }
        } finally {
            if(canvas != null)
                mHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Clears one window and flags its channel to show its label again; in full view the whole
     * surface is cleared. ch1 may be 0 to 16, and larger values return before anything is drawn.
     */
    public void clearCanvasWindow(int win1, int ch1) {
        Canvas canvas = null;
        try {
            synchronized(mHolder) {
                if (mSplitNow == 1) canvas = mHolder.lockCanvas();
                else {
                    Rect rc = new Rect(mVideoRect[win1].left+1, mVideoRect[win1].top+1,
										mVideoRect[win1].right, mVideoRect[win1].bottom );
                    canvas = mHolder.lockCanvas( rc );
                }
                if(canvas == null || ch1 > 16)
                    return;

                mShowLogo[ch1] = true;
                // Rebuilds rectangles for the unchanged layout so they match the current view
                // size.
                makeVideoRect(getWidth(), getHeight(), mSplitNow, mVideoRect);

                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                drawGridText(canvas);
            }
        } finally {
            if(canvas != null)
                mHolder.unlockCanvasAndPost(canvas);
        }
    }



    /**
     * Rect.contains excludes the right and bottom edges, so a point on a shared edge belongs to
     * the window to its right or below it; only windows of the main layout are tested.
     */
    private int getIndexByTouch(int x, int y) {
        for(int i = 0; i < mSplitMain; i++) {
            if(mVideoRect[i].contains(x, y))
                return i;
        }
        return -1;
    }

    /**
     * Index 16 sets the full-view message; a redraw clears the whole layout, which also resets
     * every channel to show its label.
     */
    public void updateText(int ch, String str, boolean redraw) {
        mMsg[ch] = str;
        if(redraw) {
            clearCanvas(mSplitNow);
        }
    }
   /**
    * Pinch and pan are allowed only in single-window view while no progress bar or status text
    * shows; for devices other than model 7, net.isCovert must also be false for the selected
    * channel.
    */
   public boolean touchEventOn() {
		boolean touchOn = true;
		NxRootNet net = NxAViewTab.getNet();
		int selwidx = GetSelectedWindowIdx();
		int selch = net.GetChIdx(true, selwidx);

		if( net.getDevice().model == 7) {
			if( NxAViewScreenTrueN.mViewMain.mShowProgbar || !NxAViewScreen.mStatus.equals("") || mSplitNow != 1)
				touchOn = false;
		} else {
			if( NxAViewScreen.mShowProgbar  || net.isCovert(selch)|| !NxAViewScreen.mStatus.equals("")|| mSplitNow != 1 )
				touchOn = false;
		}
		return touchOn;
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees every event, so taps, double taps and flings work even while
        // pinch and pan are off.
        mGestureDetector.onTouchEvent(event);


		if( touchEventOn() ) {
	        switch (event.getAction() & MotionEvent.ACTION_MASK) {
	            case MotionEvent.ACTION_DOWN:
	                // A drag is measured from this point against the matrix as it stands now.
	                savedMatrix.set(matrix);
	                start.set(event.getX(), event.getY());
	                mode = DRAG;
	                break;
	            case MotionEvent.ACTION_POINTER_DOWN:
	                oldDist = spacing(event);
	                // Fingers closer than 10 px do not start a pinch, so the later scale ratio
	                // never divides by such a small distance.
	                if (oldDist > 10f) {
	                    savedMatrix.set(matrix);
	                    midPoint(mid, event);
	                    mode = ZOOM;
	                }
	                break; // 두 손가락 터치
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_POINTER_UP:
	                mode = NONE;
	                break;
	            case MotionEvent.ACTION_MOVE:
	                if (mode == DRAG) {
	                    matrix.set(savedMatrix);
	                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
	                } else if (mode == ZOOM) {
	                    float newDist = spacing(event);
	                    if (newDist > 10f) {
	                        matrix.set(savedMatrix);
	                        // Fingers 100 px apart at the start and 200 px now give scale 2 about
	                        // the midpoint, applied to the saved matrix rather than compounded.
	                        float scale = (newDist / oldDist);
	                        matrix.postScale(scale, scale, mid.x, mid.y);
	                    }
	                }
	
	            // Only move events repaint, and the draw path clamps the matrix in matrixTurning
	            // before applying it.
	            if (net.getDevice().model == 7) {
	                touchRedrawTrueN(mBitmap);
	            } else {
	                touchRedraw();
	            }
	            break;
	        }
		}
        return true;
    }

    // Keeps the shared view matrix within the pan bounds and a 1x to 5x zoom range
    private static void matrixTurning(Matrix matrix, Canvas canvas) {
    	NxRootNet net = NxAViewTab.getNet();

        float[] value = new float[9];
        matrix.getValues(value);
        float[] savedValue = new float[9];
        savedMatrix2.getValues(savedValue);
        // Window 0's size serves as both the visible area and the unscaled image size.
        int width = mVideoRect[0].width();
        int height = mVideoRect[0].height();
        // Clamping runs only when a surface exists; for packet devices it reads savedPk, which
        // redrawCanvas sets before any drawInRect call.
        if(net.getDevice().model == 7 ? (mSurface != null) : (mSurfaceArray[savedPk.ch] != null) ) {
            int imageWidth = mVideoRect[0].width();
            int imageHeight = mVideoRect[0].height();
            int scaleWidth = (int) (imageWidth * value[0]);
            int scaleHeight = (int) (imageHeight * value[4]);
            // With width 800 and x scale 2 the scaled width is 1600, so the x offset in value[2]
            // is kept between -800 and 0 and the image edge never moves inside the window.
            if (value[2] < width - scaleWidth)
                value[2] = width - scaleWidth;
            if (value[5] < height - scaleHeight)
                value[5] = height - scaleHeight;
            if (value[2] > 0)
                value[2] = 0;
            if (value[5] > 0)
                value[5] = 0;
            if (value[2] < width - scaleWidth)
                value[2] = width - scaleWidth;
            if (value[5] < height - scaleHeight)
                value[5] = height - scaleHeight;
            if (value[2] > 0)
                value[2] = 0;
            if (value[5] > 0)
                value[5] = 0;
            // Past 5x the pinch goes no further: both scales become 5 and the translation is taken
            // from the last accepted matrix, so the image does not jump.
            if (value[0] > 5 || value[4] > 5) {
                savedValue[0] = 5;
                savedValue[4] = 5;
                value[0] = savedValue[0];
                value[4] = savedValue[4];
                value[2] = savedValue[2];
                value[5] = savedValue[5];
            }
            // With a scale below 1 the lower pan bound is positive, so the clamps above leave the
            // offset at 0 and the image stays anchored at the top left once the scale is raised to
            // 1.
            if (value[0] < 1)
                value[0] = 1;
            if (value[4] < 1)
                value[4] = 1;
            matrix.setValues(value);
            // Becomes the fallback for the next over-zoom.
            savedMatrix2.set(matrix);
         }
    }

    /**
     * Uses the first two pointers; it is only called for events that carry at least two.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * The midpoint of the first two pointers is the fixed point of the pinch scale.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    // 제스처 터치 처리 //
    private final class SimpleGestureListener extends SimpleOnGestureListener {
        /**
         * A swipe must travel at least 120 px along its axis at more than 200 px/s.
         */
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
        	// In split view a tap selects the window under the finger, but only if the listener
        	// accepts it as type 1; in full view taps are ignored.
        	if(mSplitNow!=1) {
	            int selidx = getIndexByTouch((int)event.getX(), (int)event.getY());
	            if(selidx >= 0) {
					if (mEventListener != null) {
	                	if (mEventListener.onGestureTap(1, selidx, mSplitNow)) {
		                	mSelectedWinIdx = selidx;
		                }
	                }
	            }
        	}
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
        	// Toggles between the main layout and one maximised window; nothing happens when the
        	// main layout is already a single window.
        	if(mSplitMain!=1) {
	        	int split;
	            if(mSplitNow == 1) {
	                split = mSplitMain;
		            // Going back to split view resets the pan and the y scale, and resets the x
		            // scale too when both scales were above 1.
		            float [] value = new float[9];
		            matrix.getValues(value);
		            if (value[0] > 1 && value[4] > 1) value[0] = 1;
		            value[2] = 0;
		            value[5] = 0;
		            value[4] = 1;
		            matrix.setValues(value);
	            } else {
	                // The selection changes to the tapped window before the listener is asked, and
	                // stays changed even if the listener refuses.
	                mSelectedWinIdx = getIndexByTouch((int)event.getX(), (int)event.getY());
	                if(mSelectedWinIdx == -1) return true;
	                split = 1;
	            }

	            if (mEventListener != null) {
	                // If the listener refuses, the layout is kept; with no listener, no redraw
	                // happens.
	                if (mEventListener.onGestureTap(2, mSelectedWinIdx, split)) {
	                    clearCanvas(split);
	                }else return true;
	            }

	            NxLog.d("now "+mSplitNow+", main "+mSplitMain+", "+mSelectedWinIdx+", "+(int)event.getX()+", "+(int)event.getY());
        	}
        	return true;
        }



        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Any exception from the listener or the redraw is caught and dropped, and the fling
            // is still reported as handled.
            try {
            	// A fling with more than 250 px of vertical travel is dropped before any direction
            	// is tested, so vertical swipes count only between 120 and 250 px.
            	if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
            		return false;
            	// Codes: 1 for right to left, -1 for left to right, 2 for upward, 3 for downward;
            	// horizontal is tested first.
            	int swipe = 0;

            	boolean bscale = false;
            	// right to left swipe
            	if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY ) {
            		if (!bscale) swipe = 1;
            	} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY ) {
					if (!bscale) swipe = -1;
            	} else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY ) {
            		if (!bscale) swipe = 2;

            	} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY ) {
					if (!bscale) swipe = 3;
            	}
				// Only horizontal swipes reach the listener, and only while the matrix scale is
				// exactly 1 on both axes; labels are reset first, so the redraw shows placeholders
				// until new frames arrive.
				if (mEventListener != null && swipe != 0) {
					if (swipe == -1 || swipe == 1) {
						float [] value = new float[9];
						matrix.getValues(value);
						if (value[0] == 1 && value[4] == 1) {
							for (int i = 0; i<16; i++) {
								mShowLogo[i] = true;
							}
							if (mEventListener.onGestureSwipe(swipe, mSplitNow, mSelectedWinIdx)) {
								clearCanvas(mSplitNow);
							}
						}
					}
				}
            } catch (Exception e) {
            }
            return true;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only logs; layout waits for surfaceChanged, which reports the size.
        NxLog.d("video surfaceCreated "+holder+", "+getWidth()+", "+getHeight());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {

        NxLog.d("video surfaceChanged "+holder.isCreating()+", "+width+", "+height);

        // Rebuilds the rectangles for the new size before drawing is enabled, so accepted frames
        // use the new geometry whenever the lock succeeds.
        clearCanvas(mSplitNow);
        mReady = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        NxLog.d("surfaceDestroyed "+holder);
        // Stops drawVideo from locking a surface that is gone.
        mReady = false;
    }


    /**
     * Offscreen ARGB_8888 bitmap and canvas sized by setSize, with every access locking the
     * instance.
     */
    protected class ScreenContext {
        public Bitmap mBitmap;
        public Canvas mCanvas;
        public int mWidth;
        public int mHeight;

        public ScreenContext(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public void setSize(int width, int height) {
            synchronized(this) {
                // Reallocates only when missing or resized, which discards the old content.
                if(mBitmap == null || mWidth != width || mHeight != height) {
                    mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    mCanvas = new Canvas(mBitmap);
                    mWidth = width;
                    mHeight = height;
                }
            }
        }

        public void clear() {
            synchronized(this) {
                if(mBitmap != null) {
                    // Fills with opaque black, and does nothing before the first setSize.
                    mCanvas.drawARGB(0xff, 0, 0, 0);
                }
            }
        }

    }

    /**
     * Writes bmp into the mview folder of external storage, named by local time as yyMMdd_HHmmss
     * plus the counter, as PNG when capture_type is true and JPEG at quality 100 otherwise;
     * returns the full path, or an empty string on any failure.
     */
    public static String SaveImage(Bitmap bmp, int ch, int ScreenshotCount) {
        String ret = new String();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd_HHmmss");
            String path = Environment.getExternalStorageDirectory().toString();
            String name = sdf.format(new Date());
            String fullpath = path+"/mview/" + name + ScreenshotCount + "."+(NxAViewTab.getCfg().capture_type ?"png":"jpg");
            NxLog.d("Creating file "+fullpath);

            File dir = new File(path, "mview");
            if (!dir.isDirectory()) {
                NxLog.d("Creating view folder...");
                // If the folder cannot be made, opening the stream fails and the method returns an
                // empty string.
                dir.mkdirs();
            }

            // try-with-resources closes the stream even when compression throws.
            try (FileOutputStream fos = new FileOutputStream(fullpath)) {
                if (NxAViewTab.getCfg().capture_type) bmp.compress(CompressFormat.PNG, 100, fos);
                else bmp.compress(CompressFormat.JPEG, 100, fos);
                fos.flush();
                NxLog.d("ok capture");
                ret = fullpath;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            NxLog.d("error : " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Holds one channel's latest decoded frame as an RGB_565 bitmap and draws it scaled into a
     * window through the shared zoom matrix.
     */
    protected class CameraSurface {
        public Bitmap mBitmap = null;
        public int mCh;
        public int mWidth;
        public int mHeight;
        public Canvas mCanvas;
        public boolean rotate;
        private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        public CameraSurface() {
        }


        public void SetCh(int ch){
        	mCh = ch;
        }

        public void blitFrame(NxPacket pk) {
            try {
                // A switch from 704 by 480 to 1920 by 1080 packets, for example, creates a new
                // bitmap and a fresh identity matrix, so any zoom resets.
                if (mBitmap == null || mWidth != pk.w || mHeight != pk.h) {
                    NxLog.d("Create Bitmap"+pk.ch+", "+pk.w+", "+pk.h);
                    mBitmap = Bitmap.createBitmap(pk.w, pk.h, Bitmap.Config.RGB_565);
                    mWidth = pk.w;
                    mHeight = pk.h;
                    mCanvas = new Canvas(mBitmap);
                    matrix = null;
                    matrix = mCanvas.getMatrix();
                }

				// Copies raw pixels in order, so the buffer must hold at least pk.w * pk.h * 2
				// bytes for RGB_565; a short buffer raises a RuntimeException, which is logged
				// while the bitmap keeps its previous content.
				mBitmap.copyPixelsFromBuffer(pk.outbuff);
            } catch (java.lang.OutOfMemoryError e) {
                NxLog.d("OutofMemoryError!");
            } catch (java.lang.RuntimeException e) {
                NxLog.d("RuntimeException! ");
            }
        }

        public void clear() {
            if(mBitmap != null) {
                Canvas canvas = new Canvas(mBitmap);
                canvas.drawARGB(0xff, 0, 0, 0);
            }
        }

        /**
         * Clamps and applies the shared matrix, clears the locked area to transparent and draws
         * the bitmap scaled into rect with filtering; save and restore keep the matrix off the OSD
         * drawn afterwards. Without a bitmap the area turns black.
         */
        public void drawInRect(Canvas canvas, Rect rect) {
            if(mBitmap != null) {
                canvas.save();
                matrixTurning(matrix, canvas);
                canvas.setMatrix(matrix);
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(mBitmap, null, rect, mPaint);
                canvas.restore();
            } else {
                canvas.drawARGB(0xff, 0, 0, 0);
            }
        }

    }


    /**
     * Does the same drawing as CameraSurface for a bitmap passed on each call, since model-7
     * frames arrive already decoded.
     */
    protected class CameraSurfaceTrueN {
        private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        public CameraSurfaceTrueN() {}

        public void drawInRect(Canvas canvas, Rect rect, Bitmap bit) {
            if(bit != null) {
            	canvas.save();
            	matrixTurning(matrix, canvas);
            	canvas.setMatrix(matrix);
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(bit, null, rect, mPaint);
                canvas.restore();
            } else {
                canvas.drawARGB(0xff, 0, 0, 0);
            }

        }

    }

    /**
     * onGestureTap gets type 1 for a single tap or 2 for a double tap, with the window index and
     * target layout; onGestureSwipe gets direction 1 or -1, the current layout and the selected
     * window; returning true applies the change.
     */
    public interface OnEventListener {
        boolean onGestureTap(int type, int id, int split);
        boolean onGestureSwipe(int dir, int split, int id);
    }



    /**
     * DrawCallback entry for model 7: the frame is drawn first and then kept as mBitmap, so touch
     * redraws repeat the last frame shown.
     */
    @Override
	public void onDraw(Bitmap frame) {
            drawVideoTrueN(frame);
            mBitmap = frame;
	}

}
