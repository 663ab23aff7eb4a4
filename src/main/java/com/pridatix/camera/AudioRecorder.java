/*
 * Feeds 44.1 kHz mono 16-bit microphone audio into an encoder's input buffers on its own thread.
 * createAudioRecord must run before start. start takes an already started codec and blocks until
 * the worker thread is running. stop clears the flag, joins the thread so the end-of-stream buffer
 * gets queued, then drops the codec; releaseAudioRecord frees the recorder afterwards.
 */
package com.pridatix.camera;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioRecorder implements  Runnable {

	AudioRecorder(){
	}

	void createAudioRecord(){
		int minBufSize = AudioRecord.getMinBufferSize(44100,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		int bufferSize = minBufSize * 10;
		audioRecord = new AudioRecord(AudioSource.MIC,
				44100,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				bufferSize);
	}

	public void start(MediaCodec codec) {
		synchronized (startLock) {
			this.codec = codec;
			recording = true;
			thread = new Thread(this, "AudioRecoderThread");
			synchronized (readyLock) {
				// Started under the lock, so its notify can't come before the wait.
				thread.start();
				try {
					readyLock.wait();
				} catch (InterruptedException ex) {
					Log.w("AudioRecorder", "wait interrupted", ex);
				}
			}
		}
	}

	void releaseAudioRecord(){
		if(audioRecord != null){
			audioRecord.release();
			audioRecord = null;
		}
	}

	public void stop() {
		synchronized (startLock) {
			recording = false;
			try {
				// Joining first means the worker has queued its end-of-stream buffer before the
				// codec reference is cleared.
				thread.join();
			} catch (InterruptedException ex) {
				Log.w("AudioRecorder", "join interrupted", ex);
			}
			codec = null;
		}
	}

	@Override
	public void run() {
		synchronized (readyLock) {
			readyLock.notify();
		}

		final ByteBuffer[] inputBuffers = codec.getInputBuffers();
		final int inputBufferSize = inputBuffers[0].capacity();
		// Allocate a buffer that will be reused to read from AudioRecord.
		final ByteBuffer inputBuffer = ByteBuffer.allocateDirect(inputBufferSize);
		// A direct buffer starts zero-filled; moving position to capacity and flipping leaves it
		// as one full buffer of silence.
		final ByteBuffer silentBuffer = ByteBuffer.allocateDirect(inputBufferSize);
		((Buffer) silentBuffer).position(inputBufferSize);
		((Buffer) silentBuffer).flip();
		audioRecord.startRecording();

		int len = 0, index;
		// The first few buffers are replaced with silence
		int skip = 0;
		long startTime = System.nanoTime(), timestamp = 0;
		audioRecord.startRecording();
		while (recording) {
			// Each read is capped at the capacity of the first codec input buffer.
			len  = audioRecord.read(inputBuffer, inputBufferSize);
			if (len > 0) {
				// Polls with a 10,000 µs timeout until the codec hands out a free input buffer.
				for (index = -1; index < 0; index = codec.dequeueInputBuffer(10000))
					;
				final ByteBuffer codecBuffer = inputBuffers[index];
				((Buffer) inputBuffer).position(len);
				((Buffer) inputBuffer).flip();
				((Buffer) codecBuffer).rewind();
				if(skip < 4){
					((Buffer) silentBuffer).rewind();
					codecBuffer.put(silentBuffer);
					++skip;
				} else {
					codecBuffer.put(inputBuffer);
				}
				codec.queueInputBuffer(index, 0, len, timestamp, 0);
				// Microseconds since the loop began. Each buffer is stamped with the time taken
				// after the previous one was queued, so the first is stamped 0.
				timestamp = (System.nanoTime() - startTime) / 1000L;
			}
		}
		audioRecord.stop();
		// Notify the codec of EOS.
		for (index = -1; index < 0; index = codec.dequeueInputBuffer(10000))
			;
		((Buffer) inputBuffers[index]).clear();
		codec.queueInputBuffer(index, 0, 0, timestamp, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
	}

	AudioRecord audioRecord;
	MediaCodec codec;
	volatile Thread thread;
	volatile boolean recording;
	Object startLock = new Object(),
			readyLock = new Object();
}
