/*
 * Callers use a fixed order: startRecording on the calling thread, then start() to run the capture
 * loop on this thread, then endRecording, which joins the loop before it reads the result. Two
 * threads share the fields: bRecording is volatile and is the only stop signal, while nDataSize
 * and bEnded change under the object's lock. nDataSize stays -1 until the loop has written the
 * final header, so only a finished file is ever sent and any other file is deleted. The static
 * voiceRecorder points at this recorder from startRecording until its endRecording.
 */
package com.meldator.common;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.garlero.vphone.R;
import com.meldator.UApplication;
import com.meldator.core.UCore;
import com.meldator.data.cell.UMsgLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records one voice message for uNumber from the microphone into a WAV file (PCM, 8 kHz, mono,
 * 16 bit), which MediaPlayer plays. startRecording opens the microphone, start() runs the
 * capture loop on this thread, endRecording stops it and sends the message (core events 120 and
 * 243, a UMsgLog of type 5 whose content is the file's path) or deletes the file. A failure is
 * told to the UI as event 248 with its text. The recorder being used is getVoiceRecorder(), so an
 * incoming call can stop it.
 */
public class VoiceRecorder extends Thread {
	private static final int SAMPLE_RATE = 8000;
	private static final int CHANNELS = 1;
	private static final int BITS = 16;
	/**
	 * Length of the PCM WAV header that wavHeader builds; the samples start at this offset in the
	 * file.
	 */
	private static final int HEADER_SIZE = 44;

	/** 正在使用的录音 */
	private static VoiceRecorder voiceRecorder = null;

	/** 接收方U号码 */
	private String strUNumber;
	private File audioFile;
	private AudioRecord audioRecord;
	private int nBufferSize;
	private volatile boolean bRecording = false;
	/** 已写完的录音数据字节数, 出错为-1 */
	private int nDataSize = -1;
	private boolean bEnded = false;

	public VoiceRecorder(String uNumber) {
		super("VoiceRecorder");
		strUNumber = uNumber;
	}

	public static VoiceRecorder getVoiceRecorder() {
		return voiceRecorder;
	}

	/**
	 * Opens the microphone and starts capturing into its buffer.
	 */
	public void startRecording() {
		voiceRecorder = this;
		audioFile = UUtil.getAudioDirFile(strUNumber);
		// At least SAMPLE_RATE / 10 * 2 = 1600 bytes, which is 100 ms of 16-bit mono audio at
		// 16000 bytes per second, even when the platform minimum is smaller.
		nBufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 10 * 2);
		try {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, nBufferSize);
			audioRecord.startRecording();
			// True only if the platform reports that the recorder is recording; an exception from
			// the constructor or from the start leaves it false.
			bRecording = audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
		} catch (Exception e) {
			ULogger.e("VoiceRecorder", "startRecording: " + e);
		}
		// On failure the microphone is freed and the UI is told at once; run then returns
		// immediately because bRecording is still false.
		if (!bRecording) {
			release();
			onError();
		}
	}

	/**
	 * The capture loop: writes the WAV header, then the samples until stopRecord, then the sizes.
	 */
	@Override
	public void run() {
		if (!bRecording) {
			return;
		}
		int size = 0;
		RandomAccessFile out = null;
		try {
			out = new RandomAccessFile(audioFile, "rw");
			// Truncates any earlier file at this path, so no old bytes remain after the new
			// samples.
			out.setLength(0);
			// Reserves the header's 44 bytes; the real header needs the final data size and is
			// written over them at the end.
			out.write(new byte[HEADER_SIZE]);
			byte[] buffer = new byte[nBufferSize];
			int byteRate = SAMPLE_RATE * CHANNELS * BITS / 8;
			long startTime = System.currentTimeMillis();
			while (bRecording) {
				int read = audioRecord.read(buffer, 0, buffer.length);
				if (read < 0) {
					break;
				}
				out.write(buffer, 0, read);
				size += read;
				// A source that doesn't block, like an emulated microphone, is held to real time,
				// so the file holds the time recorded.
				long ahead = size * 1000L / byteRate - (System.currentTimeMillis() - startTime);
				// Example: after 32000 bytes (2000 ms of audio) with 1500 ms elapsed, ahead is 500
				// and the loop sleeps 500 ms.
				if (ahead > 0) {
					try {
						Thread.sleep(ahead);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
			// A read error, a stop or an interrupt all reach this point, so the bytes captured so
			// far always get a valid header.
			out.seek(0);
			out.write(wavHeader(size));
			synchronized (this) {
				// Set only after the header is written; an IOException leaves it at -1, which run
				// reports and endRecording treats as nothing recorded.
				nDataSize = size;
			}
		} catch (IOException e) {
			ULogger.e("VoiceRecorder", "record: " + e);
		} finally {
			bRecording = false;
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			release();
		}
		if (nDataSize < 0) {
			onError();
		}
	}

	/**
	 * Stops capturing at once; the file is finished by the loop. endRecording decides what
	 * becomes of it.
	 */
	public void stopRecord() {
		bRecording = false;
	}

	/**
	 * Stops and waits for the file. With send, the recording goes out as a voice message;
	 * otherwise, or when nothing was recorded, the file is deleted. Only the first call acts.
	 */
	public void endRecording(boolean send) {
		synchronized (this) {
			if (bEnded) {
				return;
			}
			// Set under the lock, so a second concurrent call returns at once.
			bEnded = true;
		}
		stopRecord();
		// join waits for run to finish the header and close the file before the size is read; a
		// thread that never ran or has already ended needs no wait.
		if (isAlive()) {
			try {
				join();
			} catch (InterruptedException e) {
			}
		}
		// Cleared only if no newer recorder has taken the slot since.
		if (voiceRecorder == this) {
			voiceRecorder = null;
		}

		int size;
		synchronized (this) {
			size = nDataSize;
		}
		// size is 0 when the recorder stopped before any sample was read and -1 after an error; in
		// both cases the file is deleted.
		if (send && size > 0) {
			long curTime = System.currentTimeMillis();
			UMsgLog msg = new UMsgLog();
			msg.setID(String.valueOf(curTime));
			msg.setNumber(strUNumber);
			msg.setType(UMsgLog.MSG_VOICE_SEND);
			msg.setTime(curTime);
			msg.setContent(audioFile.getPath());
			// Duration in seconds, rounded, at least 1: 24000 bytes / 16000 = 1.5 rounds to 2;
			// 4000 bytes gives 0.25, which rounds to 0 and becomes 1.
			msg.setDuration(Math.max(1, Math.round(size / (float) (SAMPLE_RATE * CHANNELS * BITS / 8))));
			msg.setStatus(UMsgLog.STATUS_SENT);
			UCore.getInstance().postCoreEvent(UCore.U_SEND_MSG, msg);
			UCore.getInstance().postCoreEvent(UCore.U_ADD_MSG_LOG, msg);
		} else if (audioFile != null) {
			audioFile.delete();
		}
	}

	private void release() {
		if (audioRecord != null) {
			try {
				audioRecord.stop();
			} catch (IllegalStateException e) {
			}
			audioRecord.release();
			audioRecord = null;
		}
	}

	private void onError() {
		UCore.getInstance().notifyUIEvent(UCore.U_RECORD_AUDIO_ERROR,
				UApplication.getApplication().getString(R.string.send_record_fail));
	}

	/**
	 * RIFF/WAVE header of dataSize bytes of PCM.
	 */
	private static byte[] wavHeader(int dataSize) {
		int byteRate = SAMPLE_RATE * CHANNELS * BITS / 8;
		byte[] h = new byte[HEADER_SIZE];
		putString(h, 0, "RIFF");
		// The RIFF chunk size is the file length minus the 8 bytes of RIFF id and size field: 44 -
		// 8 + dataSize.
		putInt(h, 4, 36 + dataSize);
		putString(h, 8, "WAVE");
		putString(h, 12, "fmt ");
		putInt(h, 16, 16);
		// A fmt chunk of 16 bytes, then format 1, which is linear PCM.
		putShort(h, 20, 1);
		putShort(h, 22, CHANNELS);
		putInt(h, 24, SAMPLE_RATE);
		putInt(h, 28, byteRate);
		// Block align: 1 channel × 2 bytes = 2 bytes per frame.
		putShort(h, 32, CHANNELS * BITS / 8);
		putShort(h, 34, BITS);
		putString(h, 36, "data");
		putInt(h, 40, dataSize);
		return h;
	}

	private static void putString(byte[] b, int offset, String s) {
		for (int i = 0; i < s.length(); i++) {
			b[offset + i] = (byte) s.charAt(i);
		}
	}

	/**
	 * Little-endian, as RIFF requires: the lowest byte comes first.
	 */
	private static void putInt(byte[] b, int offset, int v) {
		b[offset] = (byte) v;
		b[offset + 1] = (byte) (v >> 8);
		b[offset + 2] = (byte) (v >> 16);
		b[offset + 3] = (byte) (v >> 24);
	}

	private static void putShort(byte[] b, int offset, int v) {
		b[offset] = (byte) v;
		b[offset + 1] = (byte) (v >> 8);
	}
}
