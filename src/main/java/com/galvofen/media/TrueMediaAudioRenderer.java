package com.galvofen.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Plays decoded 16-bit PCM through an AudioTrack. With output disabled the samples are dropped.
 */
public class TrueMediaAudioRenderer {

	private static String LOG_TAG = "TrueMediaAudioRenderer";
	private AudioTrack track = null;
	private volatile boolean output = true;

	public synchronized boolean Open(int sampleRate, int channels) {
		Close();
		int mask = (channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		int size = AudioTrack.getMinBufferSize(sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT);
		if (size <= 0) {
			Log.e(LOG_TAG, "No output for " + sampleRate + " Hz, " + channels + " channels");
			return false;
		}
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT, size * 2, AudioTrack.MODE_STREAM);
		if (track.getState() != AudioTrack.STATE_INITIALIZED) {
			track.release();
			track = null;
			return false;
		}
		track.play();
		return true;
	}

	public synchronized void Render(byte[] pcm, int length) {
		if (track != null && output)
			track.write(pcm, 0, length);
	}

	public void enableOutput(boolean enable) {
		output = enable;
	}

	public synchronized void Close() {
		if (track != null) {
			track.stop();
			track.release();
			track = null;
		}
	}
}
