package com.test;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.game.util.T;

public class Media{
	private static AudioTrack track;
	// the stream is always mono 16-bit; bits and channels are not used
	static void audioCreate(int sampleRateInHz, int bits, int channels){
		// A second call keeps the existing track and ignores the new sample rate.
		if(track!=null){return;}
		int size = AudioTrack.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// Twice the minimum buffer gives headroom so late writes are less likely to underrun.
		size = 2 * size;
		T.DEBUG("audioCreate"+size);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
		T.DEBUG("audioCreate ok");
	}
	static void audioDestroy(){
		// Queued audio is stopped and flushed, and the track released, before the reference is dropped.
		if(track!=null){audioStop();track.release();track=null;}
	}
	static void audioPause(){
		if(track!=null){track.pause();}
	}
	public static void audioPlay(byte[] audioData, int sizeInBytes){
		if(track!=null){
			if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {track.play();}
			track.write(audioData, 0, sizeInBytes);
		}}
	static void audioStart(){
		if(track!=null){track.play();}
	}
	public static void audioStop(){
		if(track!=null){
		track.stop();
		track.flush();
		}
	}
	public static void test() {
	}
}
