/*
 * Quintic ease-out: (f−1)^5+1 maps 0 to 0 and 1 to 1, slowing toward the end.
 */
package com.meldator.ui.slidingmunu;

import android.view.animation.Interpolator;

public class SmoothInterpolator implements Interpolator {
	@Override
	public float getInterpolation(float f) {
		return (float) Math.pow(f - 1, 5) + 1f;
	}
}
