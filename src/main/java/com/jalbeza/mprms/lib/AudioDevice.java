/*
 * Takes PCM bytes for playback: writeSamples plays them from offset, NxNet passes a byte count as
 * numSamples, and dispose releases the output.
 */
package com.jalbeza.mprms.lib;

/**
 * Plays PCM samples as they arrive; AndroidAudioDevice is the AudioTrack one.
 */
public interface AudioDevice {
	public void writeSamples(byte[] samples, int offset, int numSamples);
	public void dispose();
}
