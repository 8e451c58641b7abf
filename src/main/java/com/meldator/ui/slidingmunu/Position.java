/*
 * Enumerates the four sides: left, top, right and bottom.
 */
package com.meldator.ui.slidingmunu;

public enum Position {
	LEFT, TOP, RIGHT, BOTTOM,
}
