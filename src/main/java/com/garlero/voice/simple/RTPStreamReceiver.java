package com.garlero.voice.simple;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.garlero.voice.VoiceConfig;
import com.garlero.voice.codec.Codecs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

/**
 * Receives RTP on the voice socket, decodes the packets of the negotiated payload type (others,
 * e.g. telephone-event, are skipped), scales them by the ear gain and plays them on an AudioTrack
 * of the voice-call stream.
 */
public class RTPStreamReceiver extends Thread {

	private static final String LOG_TAG = "RTPStreamReceiver";

	/** The audio mode the voice engine last set: AudioManager.MODE_NORMAL or MODE_IN_CALL. */
	public static int audioMode = AudioManager.MODE_NORMAL;

	private static boolean bluetoothOn = false;

	private final DatagramSocket socket;
	private final Codecs.Map cm;
	private volatile boolean running = true;

	public RTPStreamReceiver(DatagramSocket socket, Codecs.Map cm) {
		super("RTPStreamReceiver");
		this.socket = socket;
		this.cm = cm;
	}

	/** Lets the thread end; it ends at once when the socket is closed. */
	public void halt() {
		running = false;
	}

	/** Routes call audio to a Bluetooth headset (SCO) when one can take it, or back. */
	public static synchronized void enableBluetooth(boolean on) {
		VoiceConfig vc = VoiceConfig.getVoiceConfig();
		if (vc == null || on == bluetoothOn) {
			return;
		}
		AudioManager am = (AudioManager) vc.getContext().getSystemService(Context.AUDIO_SERVICE);
		if (on) {
			if (!am.isBluetoothScoAvailableOffCall()) {
				return;
			}
			am.startBluetoothSco();
			am.setBluetoothScoOn(true);
		} else {
			am.setBluetoothScoOn(false);
			am.stopBluetoothSco();
		}
		bluetoothOn = on;
	}

	public void run() {
		Codecs.Codec codec = cm.codec;
		int rate = codec.sampleRate();
		int min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = null;
		try {
			track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, rate, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(min, codec.frameSize() * 2 * 4), AudioTrack.MODE_STREAM);
			if (track.getState() != AudioTrack.STATE_INITIALIZED) {
				track.release();
				track = null;
			} else {
				track.play();
			}
		} catch (RuntimeException e) {
			track = null;
		}
		if (track == null) {
			Log.w(LOG_TAG, "speaker unavailable, received audio is dropped");
		}
		float gain = VoiceConfig.getEarGain();
		byte[] buf = new byte[2048];
		short[] pcm = new short[buf.length];
		byte[] out = new byte[buf.length * 2];
		try {
			socket.setSoTimeout(500);
			while (running) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(p);
				} catch (SocketTimeoutException e) {
					continue;
				}
				int len = p.getLength();
				if (len < 12 || (buf[0] & 0xC0) != 0x80 || (buf[1] & 0x7F) != cm.number) {
					continue;
				}
				int off = 12 + 4 * (buf[0] & 0x0F);
				if ((buf[0] & 0x10) != 0 && off + 4 <= len) {
					off += 4 + 4 * (((buf[off + 2] & 0xFF) << 8) | (buf[off + 3] & 0xFF));
				}
				if ((buf[0] & 0x20) != 0) {
					len -= buf[len - 1] & 0xFF;
				}
				if (off >= len) {
					continue;
				}
				int n = codec.decode(buf, off, len - off, pcm, 0);
				// 16-bit PCM in the platform's (little-endian) byte order
				for (int i = 0; i < n; i++) {
					int v = gain == 1.0f ? pcm[i] : Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(pcm[i] * gain)));
					out[2 * i] = (byte) v;
					out[2 * i + 1] = (byte) (v >> 8);
				}
				if (track != null) {
					track.write(out, 0, 2 * n);
				}
			}
		} catch (IOException e) {
			// socket closed: the call is over
		} finally {
			if (track != null) {
				try {
					track.stop();
				} catch (IllegalStateException e) {
					// not playing
				}
				track.release();
			}
		}
	}
}
