/*
 * Eases along half a sine wave: 0.5·(1+sin(πx−π/2)) gives 0 at 0, 0.5 at 0.5, 1 at 1.
 */
package com.meldator.ui.slidingmunu;

import android.view.animation.Interpolator;

public class SinusoidalInterpolator implements Interpolator {

	@Override
	public float getInterpolation(float input) {
		return (float) (.5f * (1.f + Math.sin(Math.PI * input - Math.PI / 2.f)));
	}
}
