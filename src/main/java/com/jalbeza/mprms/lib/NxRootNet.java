package com.jalbeza.mprms.lib;

import java.nio.ByteBuffer;

/**
 * One connection to a recorder or camera, as the live-view screens drive it. NxAViewTab.getInstance
 * creates the implementation for the device model (NxNet, NxNet3R, NxCamera, NxNetTrueN) and the
 * screens reach it through NxAViewTab.getNet(). Channel and window indexes are zero-based.
 */
public interface NxRootNet {
	/** Resets the per-connection flags before a new connect. */
	void InitVar();
	/** Sets the device to connect to; null clears it and the progress. */
	void InitDevice(NxDevice dev);
	/** Closes the connection and stops every thread of it. */
	void Destroy();
	/** Starts connecting (directly or through DDNS); true once an attempt has started. */
	boolean connect();
	/** Connects to the address a DDNS lookup left in the device. */
	void connectByDDNS();
	/** Closes and opens the connection again. */
	void Reconnect();
	/** True while a connection is up or being made, as each implementation defines. */
	boolean isConnecting();
	/** True once logged in to the device. */
	boolean isLogined();
	/** True when there is nothing to show (no device connected). */
	boolean isNothing();
	/** The connected device. */
	NxDevice getDevice();
	/** The model information the device reported. */
	NxDvrInfo GetDvrInfo();
	/** True when the logged-in user holds the right with the given flag (2 PTZ, 16 search, ...). */
	boolean isAuthority(int flag);
	/** Called once every nCheckSec seconds to turn the counters into per-second rates. */
	void OnNetstatusPerSec(int nCheckSec);
	/** Milliseconds to wait before the next connection attempt, 0 for none. */
	long SetNextConnectionTimeout();
	/** Sets the screen that receives packets and commands. */
	void SetCallback(NxNetCallback view);
	/** Hands a command or event code to the screen. */
	void OnCmd(int nCmd, ByteBuffer cmd, int size);
	/** Marks that the screen waits for the next frame (reported once with 3006). */
	void setWaitingData();
	/** The last packet of a window. */
	NxPacket GetPacket(int windowid);
	/** True when packets are to be pulled with GetPacket rather than pushed. */
	boolean CanGetPacket();
	/** The lock to hold while a shared packet is read. */
	Object getRenderLock();
	/** The screen started (true) or stopped (false): resume or pause the stream. */
	void OnUIStartStop(boolean startmsg);
	/** Number of channels of the device. */
	int GetMaxCh();
	/** The channel shown in a window of the live (true) or backup (false) map. */
	int GetChIdx(boolean mainmap, int windowidx);
	/** The window showing a channel in the live (true) or backup (false) map, -1 for none. */
	int GetWindowIdx(boolean mainmap, int ch);
	/** Shows channel ch in a split of split windows, with window selected. */
	void SetExpandCh(int ch, int split, int window);
	/** The first channel of the next sequence page, -1 when none. */
	int SequenceNext(int seq, int splitnow, int selwindow, boolean byUser);
	/** Swaps two channels between windows of the live or backup map and reloads them. */
	void ChangeAndReloadChannel(boolean mainmap, int removech, int ch1, int win1, int ch2, int win2);
	/** Keeps the backup map in step for a one-window split. */
	void UpdateBackupMapOneSplit(int channel, int windowidx);
	/** The channels being received, one byte a channel. */
	byte[] GetCurCh();
	/** True when the channel of a window is covert. */
	boolean isCovert(int windowidx);
	/** True when the channel is covert or does not record. */
	boolean checkCovertOrRecOff(int channel);
	/** Asks for key frames only (true) or all frames (false). */
	boolean RequestKeyFrame(boolean select);
	/** The channel whose audio is played, -1 for none. */
	int GetCurrentAudioCh();
	/** Asks for the audio of a channel, -1 to stop it. */
	void RequestAudioChannel(int ch);
	/** Starts sending the phone's microphone to a channel. */
	boolean start2wayAudio(int ch);
	/** Stops two-way audio. */
	void end2wayAudio();
	/** Pan, tilt, zoom or focus a channel's camera; movement 0 stops. */
	boolean PanTilt(int channel, int movement, int depth);
	/** PTZ movement in a direction with a speed. */
	boolean PanTiltDir(int channel, int ptzCmd, int speed, int camdata);
	/** Saves or goes to a preset of a channel. */
	boolean PTZPreset(int channel, int reqPreset, int gotoPreset);
	/** Switches a relay on or off, turning it off again after timeout seconds. */
	boolean SetRelay(int type, int onoff, int channel, int timeout);
	/** Arms or disarms the device. */
	void RequestArm(int mode);
	/** Asks for the recorded range; the answer goes to NxASearch. */
	void requestSearchinfo();
	/** Starts playing the recording from the time (seconds) chosen in NxASearch. */
	void startSearch(int time);
	/** Sets the playback speed. */
	boolean setSearchSpeed(int playspeed);
	/** The next playback speed up or down. */
	int getNextHighSpeed(boolean up);
	/** Goes back to live video. */
	void toLive();
}
