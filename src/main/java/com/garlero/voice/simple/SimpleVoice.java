package com.garlero.voice.simple;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.garlero.voice.VoiceConfig;
import com.garlero.voice.codec.Codecs;
import com.garlero.voice.simple.net.CNativeSocket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

/**
 * The Java voice engine: RTP over UDP on one socket bound to the local port. The sender thread
 * takes 20 ms frames from the microphone (AudioRecord), scales them by the mic gain, encodes them
 * with the negotiated codec and sends them to the remote address; RTPStreamReceiver plays what
 * arrives. While muted, or when the microphone cannot be opened, silence is sent.
 */
public class SimpleVoice {

	private static final String LOG_TAG = "SimpleVoice";

	private final int localPort;
	private final String remoteAddr;
	private final int remotePort;
	private final Codecs.Map cm;

	private DatagramSocket socket;
	private RTPStreamReceiver receiver;
	private Thread sender;
	private volatile boolean running = false;
	private volatile boolean muted = false;

	public SimpleVoice(int localPort, String remoteAddr, int remotePort, Codecs.Map cm) {
		this.localPort = localPort;
		this.remoteAddr = remoteAddr;
		this.remotePort = remotePort;
		this.cm = cm;
	}

	private static AudioManager audioManager() {
		Context ctx = VoiceConfig.getVoiceConfig().getContext();
		return (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
	}

	/** Opens the socket, puts the audio in call mode and starts both directions. */
	public synchronized void startMedia() {
		if (running) {
			return;
		}
		try {
			socket = new CNativeSocket(localPort);
		} catch (IOException e) {
			Log.e(LOG_TAG, "cannot open RTP port " + localPort, e);
			return;
		}
		running = true;
		RTPStreamReceiver.audioMode = AudioManager.MODE_IN_CALL;
		setMode(true);
		receiver = new RTPStreamReceiver(socket, cm);
		receiver.start();
		sender = new Thread("SimpleVoice-sender") {
			public void run() {
				send();
			}
		};
		sender.start();
	}

	/** Stops both directions, closes the socket and puts the audio back to normal mode. */
	public synchronized void stopMedia() {
		if (!running) {
			return;
		}
		running = false;
		receiver.halt();
		socket.close();
		RTPStreamReceiver.audioMode = AudioManager.MODE_NORMAL;
		setMode(false);
	}

	public void setSpeaker(boolean on) {
		audioManager().setSpeakerphoneOn(on);
	}

	/** While on, silence is sent in place of the microphone. */
	public void muteMedia(boolean on) {
		muted = on;
	}

	/** In call: the communication mode that ordinary apps may set; otherwise normal mode. */
	public void setMode(boolean inCall) {
		audioManager().setMode(inCall ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
	}

	private void send() {
		Codecs.Codec codec = cm.codec;
		int frame = codec.frameSize();
		long frameNanos = frame * 1000000000L / codec.sampleRate();
		short[] pcm = new short[frame];
		byte[] packet = new byte[12 + frame];
		AudioRecord record = null;
		try {
			int min = AudioRecord.getMinBufferSize(codec.sampleRate(), AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, codec.sampleRate(),
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, frame * 2 * 4));
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				record.release();
				record = null;
			} else {
				record.startRecording();
			}
		} catch (RuntimeException e) {
			record = null;
		}
		if (record == null) {
			Log.w(LOG_TAG, "microphone unavailable, sending silence");
		}
		InetAddress remote;
		try {
			remote = InetAddress.getByName(remoteAddr);
		} catch (IOException e) {
			Log.e(LOG_TAG, "bad remote address " + remoteAddr, e);
			if (record != null) {
				record.release();
			}
			return;
		}
		Random random = new Random();
		int seq = random.nextInt(0x10000);
		long timestamp = random.nextInt() & 0xFFFFFFFFL;
		int ssrc = random.nextInt();
		boolean first = true;
		long due = System.nanoTime();
		float gain = VoiceConfig.getMicGain();
		try {
			while (running) {
				int n = 0;
				if (record != null) {
					n = record.read(pcm, 0, frame);
				}
				for (int i = 0; i < frame; i++) {
					if (muted || i >= n) {
						pcm[i] = 0;
					} else if (gain != 1.0f) {
						pcm[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(pcm[i] * gain)));
					}
				}
				packet[0] = (byte) 0x80;
				packet[1] = (byte) ((first ? 0x80 : 0) | (cm.number & 0x7F));
				packet[2] = (byte) (seq >> 8);
				packet[3] = (byte) seq;
				packet[4] = (byte) (timestamp >> 24);
				packet[5] = (byte) (timestamp >> 16);
				packet[6] = (byte) (timestamp >> 8);
				packet[7] = (byte) timestamp;
				packet[8] = (byte) (ssrc >> 24);
				packet[9] = (byte) (ssrc >> 16);
				packet[10] = (byte) (ssrc >> 8);
				packet[11] = (byte) ssrc;
				int len = codec.encode(pcm, 0, frame, packet, 12);
				try {
					socket.send(new DatagramPacket(packet, 12 + len, remote, remotePort));
				} catch (IOException e) {
					if (!running) {
						break;
					}
				}
				first = false;
				seq = (seq + 1) & 0xFFFF;
				timestamp = (timestamp + frame) & 0xFFFFFFFFL;
				// keep to one frame every 20 ms, also when the source does not block
				due += frameNanos;
				long wait = due - System.nanoTime();
				if (wait > 0) {
					Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
				} else if (-wait > 10 * frameNanos) {
					due = System.nanoTime();
				}
			}
		} catch (InterruptedException e) {
			// stop
		} finally {
			if (record != null) {
				try {
					record.stop();
				} catch (IllegalStateException e) {
					// not recording
				}
				record.release();
			}
		}
	}
}
