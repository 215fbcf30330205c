package com.lordavo.guide.widget;

public class Cubic
{
	/**
	 * Easing equation function for a cubic (t^3) easing out: decelerating from
	 * zero velocity.
	 * 
	 * @param t
	 *            Current time (in frames or seconds).
	 * @param b
	 *            Starting value.
	 * @param c
	 *            Change in value.
	 * @param d
	 *            Duration (total time, in same units as t).
	 * @return The correct value.
	 */
	public static float easeOut(float t, float b, float c, float d)
	{
		// Maps t to t/d - 1, in [-1, 0], so t=0 gives b and t=d gives b+c. E.g. t=d/2 gives
		// b+0.875c.
		t /= d;
		t--;
		return c * (t * t * t + 1) + b;
	}
	
}
