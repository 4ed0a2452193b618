/*
 * Wraps a native network core whose native library is loaded once, in a static initializer that
 * picks one of two builds from a CPU check. A session is started with connect(callback, dev,
 * timeout), which stores the callback and device, runs native init on the device and then native
 * connect. The other native methods act on that session: login state, event requests, push on/off,
 * sending commands, logout and termination. The Callback interface carries network status codes
 * (7001 to 7010), frame and command notifications. Each instance also owns a 128 KiB command
 * buffer with a little-endian view.
 */
package com.jalbeza.mprms.lib;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NxICore {
    private static final String TAG = NxICore.class.getSimpleName();

    public static final int NET_DDNS_CONNECTING = 7001;
    public static final int NET_DDNS_CONNECT_OK = 7002;
    public static final int NET_DDNS_CONNECT_FAIL = 7003;
    public static final int NET_DDNS_CONNECT_CLOSED = 7004;
    public static final int NET_DDNS_INFO = 7005;
    public static final int NET_CONNECTING = 7006;
    public static final int NET_CONNECT_OK = 7007;
    public static final int NET_CONNECT_FAIL = 7008;
    public static final int NET_CONNECT_CLOSED = 7009;
    public static final int NET_PEER_CLOSED = 7010;

    /**
     * Set only after loadLibrary returns without throwing, so it stays false when neither native
     * library could be loaded.
     */
    public static boolean binit = false;

    public interface Callback {
        public void onNet(NxICore n, int code, int param);
        public void onFrame(NxICore n, int ch, int bsize);
        public void onCmd(NxICore n, int cmd, int size);
    }
    private NxDevice mDevice;
    private Callback mCallback;
    public native int init(NxDevice dev);

    private int mHandle = 0;

    public IxVideoFrame mVideoFrame = new IxVideoFrame();

    static {
        try {
            NxCpu cpu = new NxCpu();
            // Only a return value of exactly 1 selects the neon build; any other value loads the
            // plain library.
            if (cpu.isneon() == 1) {
                NxLog.d("Loading NxICore-neon...");
                System.loadLibrary("nxcore-neon");
            } else {
                NxLog.d("Loading NxICore...");
                System.loadLibrary("nxcore");
            }
            binit = true;
        } catch (Throwable e) {
            Log.d("nsys", e.getMessage());
        }
        NxLog.d("Loading ok NxICore...");
    }

    public native boolean connect(int timeout);
    public native boolean isLogined();

    public native boolean isopen();

    public native int reqEvent(String xml);
    public native int pushOnoff(int onoff, String token);

    public native int send(int cmd, int ch, int arg, byte b[], int n);

    public byte mCmdBuf[];
    public ByteBuffer mCmdBBuf;

    /**
     * Callback and device are stored before init, and init must run before native connect, so the
     * session is set up for this device when the connection starts.
     */
    public boolean connect(Callback callback, NxDevice dev, int timeout) {
        this.mCallback = callback; this.mDevice = dev;
        NxLog.d("connect...");
        init(dev);
        return connect(timeout);
    }

    public native boolean logout();

    public native int term();


    public NxICore() {
        mVideoFrame = new IxVideoFrame();
        // 131072 bytes; the ByteBuffer wraps the same array, so bytes written into mCmdBuf can be
        // read through mCmdBBuf.
        mCmdBuf = new byte[128*1024];
        mCmdBBuf = ByteBuffer.wrap(mCmdBuf, 0, 128*1024);
        // Little-endian order makes getInt read the lowest byte first from the array.
        mCmdBBuf.order(ByteOrder.LITTLE_ENDIAN);
    }
}
