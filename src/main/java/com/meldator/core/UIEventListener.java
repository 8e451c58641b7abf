/*
 * Callback that UCore.notifyUIEvent invokes on each registered listener with the hub, event code
 * and payload.
 */
package com.meldator.core;

public interface UIEventListener {

	void onUIEvent(Object sender, int updateType, Object object);
}
