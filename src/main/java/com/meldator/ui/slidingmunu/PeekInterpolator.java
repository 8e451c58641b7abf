/*
 * Eases from 0 up to 1 over the first third of time, holds 1 through the middle third, then eases
 * back to 0 over the last third.
 */
package com.meldator.ui.slidingmunu;

import android.view.animation.Interpolator;

public class PeekInterpolator implements Interpolator {

	private static final SinusoidalInterpolator SINUSOIDAL_INTERPOLATOR = new SinusoidalInterpolator();

	@Override
	public float getInterpolation(float time) {
		float retValue = 1.f;
		if (time < 0.33333333f) {
			float t = time * 3f;
			retValue = SINUSOIDAL_INTERPOLATOR.getInterpolation(t);

		} else if (time > 0.66666667f) {
			float t = (time + 0.33333333f - 1f) * 3f;
			retValue = 1f - SINUSOIDAL_INTERPOLATOR.getInterpolation(t);
		}
		return retValue;
	}
}
