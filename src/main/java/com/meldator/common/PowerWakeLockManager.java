/*
 * Holds at most one screen wake lock and one CPU wake lock for the app; each is acquired on a true
 * call and released on a false call.
 */
package com.meldator.common;

import android.content.Context;
import android.os.PowerManager;

import com.meldator.UApplication;

public class PowerWakeLockManager {
	private PowerManager powerManager;
	private PowerManager.WakeLock screenLock;
	private PowerManager.WakeLock cpuLock;
	
	public PowerWakeLockManager (){
		powerManager  = (PowerManager) UApplication.getApplication().getSystemService(Context.POWER_SERVICE);
	}

	public synchronized void screenWakeLock(boolean isWake) {
		if (isWake) {
			// Repeated true calls keep the existing lock. It is not reference counted, so one
			// release frees it.
			if (screenLock == null) {
				screenLock = powerManager.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "uCaller.callwake");
				screenLock.setReferenceCounted(false);
				screenLock.acquire();
			}
		} else {
			if (screenLock != null) {
				// isHeld is checked so that release is only called on a lock still held.
				if (screenLock.isHeld() ) {
					screenLock.release();
				}
				screenLock = null;
			}
		}
	}

	public synchronized void cpuWakeLock(boolean isWake) {
		if (isWake) {
			// Created and acquired only once per instance, so the single release below frees it.
			if(cpuLock == null) {
				cpuLock = powerManager
						.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vPhone.keepAlive");
				cpuLock.acquire();
			}
			
		} else {
			if (cpuLock != null) {
				if (cpuLock.isHeld()) {
					cpuLock.release();
				}
				cpuLock = null;
			}
		}
	}
}
