/*
 * Averages recent values over a fixed period: evaluate previews the average with a candidate, and
 * push stores that candidate in a ring buffer of period-1 committed values.
 */
package com.norvania.math.sequences;

/**
 * A <code>SimpleMovingAverage</code> object implements a moving average over a fixed period
 */
public class SimpleMovingAverage implements MovingAverage {
	private float lastValue = Float.NaN;
	private int cursor = 0, count = 0;
	private final float[] buffer;
	private float sum = 0;
	private final boolean strict;

	/**
	 * 
	 * @param period The number of points to average over.
	 */
	public SimpleMovingAverage(int period, boolean strict)
	{
		this.strict = strict;
		buffer = new float[period-1];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = Float.NaN;
		}
	}

	public float evaluate(float value)
	{
		lastValue = value;
		// A NaN candidate, or strict mode before the buffer fills, averages only stored values
		// (NaN if none); otherwise the candidate joins them over period slots.
		return Float.isNaN(value) || (strict && count < buffer.length) ? sum/count : (sum+value)/(buffer.length+1);
	}

	public void push()
	{
		if (!Float.isNaN(lastValue)) {
			if (Float.isNaN(buffer[cursor])) {
				count = Math.min(count+1, buffer.length+1);
			}
			else {
				sum -= buffer[cursor];
			}
			buffer[cursor] = lastValue;
			cursor = (cursor+1) % buffer.length;

			sum += lastValue;
			lastValue = Float.NaN;
		}
	}
}
