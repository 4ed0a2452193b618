/*
 * Connects one device over RTSP through NxAPlayer, optionally looking up its address first through
 * NxCore, and answers NxNetCallback-style calls for it. InitDevice must set mDev before connect,
 * which branches on mDev.ddnsuse. With 0 it builds an RTSP URL and opens the player at once.
 * Otherwise it starts an NxCore session, and the address comes back later in onCmd. That handler
 * writes ip and port into mDev, and for CMD_DDNS_INFO it also opens the player. Most NxRootNet
 * methods return fixed values or do nothing; Destroy closes the player and ends the core session.
 */
package com.jalbeza.mprms.lib;

import java.nio.ByteBuffer;

public class NxNetTrueN implements NxRootNet, NxCore.Callback {
    /**
     * Set to 2 when connect starts and to 0 when InitDevice receives null.
     */
    int meNetProgress;  //< Connecting process.
    public NxDevice mDev = null;

    public interface Callback {

        public void onCmd(int cmd, int size);
    }

    enum IC_MONITOR_ERROR {
        IC_MONITOR_ERROR_NONE, IC_MONITOR_ERROR_SESSION_OPEN_FAILED, IC_MONITOR_ERROR_REQUEST_FAILED, IC_MONITOR_ERROR_SESSION_CLOSED, IC_MONITOR_ERROR_SESSION_TIMEOUT,
    }

    public NxDvrInfo mDvrInfo = new NxDvrInfo();
    boolean mbWaitingFrameOK = false;

    private boolean mbExit = false;
    NxAPlayer mPlayer = new NxAPlayer();


    public void InitVar() {
        mbExit = false;
    }

    public void InitDevice(NxDevice dev) {
        // mDev becomes null as well; a later connect then throws NullPointerException on
        // mDev.ddnsuse, which the Exception catch turns into a false return.
        if (dev == null) meNetProgress = 0;
        mDev = dev;
    }


    public NxCore mCore = new NxCore();
    public NxNetCallback mViewScreen = null;

    /**
     * Any Exception is swallowed; if Close throws, term is skipped.
     */
    public void Destroy() {
        try {
            NxLog.d("NxTrueN destroy");
            mbExit = true;
            mPlayer.Close();
            // Ends the NxCore session of a DDNS lookup.
            mCore.term();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean isConnecting() {
        return true;
    }

    @Override
    public boolean isLogined() {
        return true;
    }

    public void OnNetstatusPerSec(int nCheckSec) {

    }

    public boolean connect() {
        try {
            meNetProgress = 2;
            OnCmd(mDev.ddnsuse == 1 ? NxICore.NET_DDNS_CONNECTING : NxICore.NET_CONNECTING, null, 0);
            // ddnsuse 0 opens the stream directly; any other value starts the lookup with a
            // timeout of 15, and the connection continues in onCmd once the address arrives.
            if (mDev.ddnsuse == 0) Connect(mDev);
            else mCore.connect(this, mDev, 15);
        } catch (Exception e) {
            return false;
        } catch (UnsatisfiedLinkError e) {
            NxLog.e("TrueN conenct22");
            return false;
        }
        return true;
    }

    public void requestSearchinfo() {
    }

    public void Connect(NxDevice dev) {
        String url = "rtsp://" + dev.user + ":" + dev.pw + "@" + dev.ip + ":" + dev.port + "/video1" ;
        mPlayer.url = url;
        mPlayer.id = dev.user;
        mPlayer.pswd = dev.pw;

        mPlayer.Open(dev);
    }

    public void OnCmd(int cmd, ByteBuffer bb, int n) {
    }

    public long SetNextConnectionTimeout(){
        return 0;
    }

    @Override
    public boolean CanGetPacket() {
        return false;
    }

    @Override
    public NxDvrInfo GetDvrInfo() {
        return null;
    }

    @Override
    public void setWaitingData() {
        mbWaitingFrameOK = false;
    }

    @Override
    public void connectByDDNS(){
    }

    @Override
    public boolean isCovert(int channel) {
        return false;
    }

    @Override
    public void startSearch(int time) {

    }

    @Override
    public boolean PanTilt(int channel, int movement, int depth) {
        return false;
    }

    @Override
    public boolean PanTiltDir(int channel, int ptzCmd, int speed, int camdata) {
        return false;
    }

    @Override
    public boolean isNothing(){return false;}

    @Override
    public boolean SetRelay(int type, int onoff, int channel, int timeout) {
        return false;
    }

    @Override
    public void toLive(){}

    @Override
    public boolean setSearchSpeed(int ePlaySpeed)
    {
        return false;
    }

    @Override
    public boolean start2wayAudio(int ch){
        return false;
    }

    @Override
    public void end2wayAudio(){}

    @Override
    public int getNextHighSpeed(boolean bUp){
        return 0;
    }
    @Override
    public boolean PTZPreset(int channel, int reqPreset, int gotoPreset){return false;}

    public NxDevice getDevice() {
        return mDev;
    }
    public Object getRenderLock() {
        return null;
    }

    /**
     * Reads the reply from mCore's command buffer, starting at position 0 because each getInt
     * advances the position.
     */
    public void onCmd(NxCore m, int cmd, int size) {
        int ip, port, port0, port1;
        NxLog.d("TrueN onCmd : " + cmd );
        ByteBuffer bb = m.mCmdBBuf;
        bb.position(0);

        switch (cmd) {
            case 45:
            case 96:
                //======< DDNS Address 수신 시 >//
                ip = bb.getInt();
                port = bb.getInt();
                String strip = String.format("%d.%d.%d.%d", ip&0xff, (ip>>8)&0xff, ip>>16&0xff, ip>>24&0xff);

                NxLog.d(String.format("DBG ----- DDNS INFO %s:%d\r\n", strip, port));
                // A zero address means the lookup gave no device. In this branch a good address is
                // only stored in mDev; no connection is opened.
                if(ip != 0x0) {
                    mDev.ip =strip;
                    mDev.port=port;
                } else{
                    OnCmd(3000, null, 0);
                }
                break;
            // The reply holds three ints; only the third becomes the port, and the second is only
            // logged.
            case NxCore.CMD_DDNS_INFO:
                ip = bb.getInt();
                port0 = bb.getInt();
                port1 = bb.getInt();
                port= port1;
                strip = String.format("%d.%d.%d.%d", ip&0xff, (ip>>8)&0xff, ip>>16&0xff, ip>>24&0xff);

                NxLog.d(String.format("DBG ----- DDNS INFO %s:%d%d\r\n", strip, port0, port1));
                if(ip != 0x0) {
                    mDev.ip =strip;
                    mDev.port=port;

                    // Opens the RTSP player as soon as the looked-up address is stored.
                    Connect(mDev);
                } else{
                    // A zero address reports status 3000 to the main screen, but only when that
                    // screen exists.
                    if (NxAViewScreenTrueN.mViewMain != null) NxAViewScreenTrueN.mViewMain.updateStatus(3000);
                }
                break;
        }
    }

    /**
     * Only NET_DDNS_CONNECT_FAIL reaches the UI, and only while NxAViewScreenTrueN.mViewMain is
     * non-null; every other code is only logged.
     */
    public void onNet(NxCore m, int code, int param) {
        NxLog.e("trueNonNet : "+ code );
        switch (code) {
            case NxICore.NET_DDNS_CONNECTING:
                break;
            case NxICore.NET_DDNS_CONNECT_OK:
                break;
            case NxICore.NET_DDNS_CONNECT_FAIL:
                if (NxAViewScreenTrueN.mViewMain != null) NxAViewScreenTrueN.mViewMain.updateStatus(NxICore.NET_DDNS_CONNECT_FAIL);
                break;
            case NxICore.NET_DDNS_CONNECT_CLOSED:
                break;
            case NxICore.NET_DDNS_INFO:
                break;
            case NxICore.NET_CONNECTING:
                break;
            case NxICore.NET_CONNECT_OK:
                break;
            case NxICore.NET_CONNECT_FAIL:
                break;
            case NxICore.NET_PEER_CLOSED:
                break;
            case NxICore.NET_CONNECT_CLOSED:
                break;
        }

    }

    public void	onFrame(NxCore m, int ch, int size) {
    }
    public void	onFrameAudio(NxCore m, int ch, int size) {
    }

    public void	onFrameReady(NxCore m, int ch, int w, int h) {
    }

    @Override
    public boolean isAuthority(int authid){
        return false;
    }

    @Override
    public void OnUIStartStop(boolean bStart)
    {

    }

    @Override
    public void SetExpandCh(int index, int split, int subch){}

    @Override
    public int        GetMaxCh(){return 0;}

    @Override
    public int		SequenceNext(int seq, int splitNow, int selwindow, boolean byUser)
    {
        return 0;
    }

    @Override
    public int        GetWindowIdx(boolean mainmap, int ch)
    {
        return 0;
    }


    /**
     * Stores the view that receives this connection's notifications; it is replaced on each call.
     */
    @Override
    public void SetCallback(NxNetCallback view){
        mViewScreen = view;
    }
    @Override
    public int GetChIdx(boolean mainmap, int windowidx)
    {
        return 0;
    }

    @Override
    public boolean checkCovertOrRecOff(int channel){return false;}
    @Override
    public void ChangeAndReloadChannel(boolean mainmap, int removech, int ch1, int win1, int ch2, int win2)
    {

    }
    @Override
    public void UpdateBackupMapOneSplit(int channel, int windowidx)
    {

    }
    @Override
    public boolean	RequestKeyFrame(boolean select)
    {
        return false;
    }

    @Override
    public int		GetCurrentAudioCh()
    {
        return 0;
    }
    @Override
    public void	RequestAudioChannel(int ch)
    {

    }

    @Override
    public void Reconnect()
    {

    }
    @Override
    public byte[] GetCurCh()
    {
        return null;
    }
    @Override
    public void	RequestArm(int mode)
    {

    }


    public NxPacket GetPacket(int windowid)
    {
        return null;
    }
}
