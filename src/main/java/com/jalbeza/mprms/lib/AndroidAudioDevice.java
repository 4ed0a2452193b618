/*
 * Plays PCM audio through one mono AudioTrack that starts playing when it is built, so the
 * writeSamples calls stream straight to output. The constructor picks sample rate and encoding
 * from a product code. The three writeSamples variants take bytes, shorts or floats in [-1, 1];
 * floats are scaled into a reused short buffer. Each variant loops until all samples are written
 * or an error code comes back. dispose stops and releases the track.
 */
package com.jalbeza.mprms.lib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AndroidAudioDevice implements AudioDevice 
{
	private AudioTrack track;
	private short[] buffer;
	private final boolean isMono;	
	/**
	 * Rates in Hz used by the product switch in the constructor.
	 */
	static int SAMPLE_RATE_H_GP = 16000;
	static int SAMPLE_RATE_G_HL 	= 8000;
	static int SAMPLE_RATE_HD 	= 8000;
	/** 
	*  Picks sample rate and encoding by device group.
	*/
	public AndroidAudioDevice ( int product) 
	{
		this.buffer = new short[1024];
		this.track = null;
		this.isMono = true;
		int  sample ;
		int format ;
		// Code 1 gives 8000 Hz 8-bit; 2, 7 and 10 give 16000 Hz 16-bit; 8, 9 and any other code
		// give 8000 Hz 16-bit.
		if( product == 1 ){
			sample = SAMPLE_RATE_G_HL ;
			format = AudioFormat.ENCODING_PCM_8BIT ;
		}else if (product == 2 || product == 7 || product == 10 ) {
			sample = SAMPLE_RATE_H_GP ;
			format = AudioFormat.ENCODING_PCM_16BIT ;
		}else if( product == 8 ){
			sample = SAMPLE_RATE_HD ;
			format = AudioFormat.ENCODING_PCM_16BIT ;
		} else if ( product == 9  ){
			sample = SAMPLE_RATE_G_HL ;
			format = AudioFormat.ENCODING_PCM_16BIT ;
		}else{
			sample = SAMPLE_RATE_G_HL ;
			format = AudioFormat.ENCODING_PCM_16BIT ;
		} 
		// minimum buffer size is computed for 8-bit samples whatever the format
		int minSize = AudioTrack.getMinBufferSize( sample, isMono ? 
		AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO, 
		AudioFormat.ENCODING_PCM_8BIT);
		// The buffer is four times the reported minimum, in bytes.
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sample, 
				isMono ? AudioFormat.CHANNEL_CONFIGURATION_MONO : 
					AudioFormat.CHANNEL_CONFIGURATION_STEREO, 
					format,             
				minSize*4,
				AudioTrack.MODE_STREAM); 
		if(track != null){
			track.play();
		}
	}

	/**
	 * Leaves track null, so any later call on this object throws NullPointerException.
	 */
	public void dispose() {
		track.stop();
		track.release();
		track = null;
	}

	public boolean isMono() {
		return isMono;
	}		

	/**
	 * Keeps writing the remainder until the track has taken all numSamples samples, or until a
	 * write returns an error code, which drops the rest.
	 */
	public void writeSamples(byte [] samples, int offset, int numSamples) {	
		int writtenSamples = track.write( samples, offset, numSamples );
		while ( writtenSamples >= 0 && writtenSamples != numSamples) {			
			int n = track.write( samples, offset + writtenSamples, numSamples - writtenSamples );
			writtenSamples = n < 0 ? n : writtenSamples + n;
		}	
	}

	/**
	 * Same retry loop as the byte version, counted in shorts.
	 */
	public void writeSamples(short [] samples, int offset, int numSamples) {
		int writtenSamples = track.write( samples, offset, numSamples );
		while ( writtenSamples >= 0 && writtenSamples != numSamples) {			
			int n = track.write( samples, offset + writtenSamples, numSamples - writtenSamples );
			writtenSamples = n < 0 ? n : writtenSamples + n;
		}
	}

	public void writeSamples(float [] samples, int offset, int numSamples) {
		// Grows to the whole array length, which is at least numSamples when offset is in range.
		// The buffer is reused across calls.
		if(buffer.length < samples.length) {
			buffer = new short[samples.length];
		}

		int bound = offset + numSamples;		
		for ( int i = offset, j = 0; i < bound; i++, j++ ) {
			float fValue = samples[i];
			if ( fValue > 1.0f ) {
				fValue = 1.0f;
			}
			if ( fValue < -1.0f) {				
				fValue = -1.0f;
			}
			// Samples are clamped to [-1, 1] and scaled by 32767. For example, 0.5 becomes 16383,
			// because 16383.5 is truncated, and -1.0 becomes -32767.
			buffer[j] = (short)( 32767.0f * fValue );
		}

		int writtenSamples = track.write( buffer, 0, numSamples );
		while ( writtenSamples >= 0 && writtenSamples != numSamples) {
			int n = track.write( buffer, writtenSamples,  numSamples - writtenSamples );
			writtenSamples = n < 0 ? n : writtenSamples + n;
		}
	}
}
