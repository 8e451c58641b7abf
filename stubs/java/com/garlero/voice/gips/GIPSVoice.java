/*
 * Stands in for the GIPS native voice engine (a native library that is not part of this build).
 * initLib() reports it absent, so VoiceEngine chooses its Java engine (VOICE_SIMPLE) and reaches
 * none of the other members; they exist so that VoiceEngine compiles and do nothing.
 */
package com.garlero.voice.gips;

import android.content.Context;

public class GIPSVoice {

	public GIPSVoice(Context context) {
	}

	/** The native engine is absent: always false. */
	public boolean initLib() {
		return false;
	}

	public void startPlayout() {
	}

	public void start(int localPort, String remoteAddr, int remotePort, int codecNumber, boolean playout) {
	}

	public void stop() {
	}

	public void terminate() {
	}

	public void setVolumeRaise(double gain) {
	}

	public void playTone(String wavPath) {
	}

	public void stopPlayTone() {
	}

	public void muteMic(boolean on) {
	}
}
