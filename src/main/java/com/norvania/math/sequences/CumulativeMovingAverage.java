/*
 * Keeps a running mean: evaluate previews it with a candidate value, and push folds the last
 * evaluated candidate in.
 */
package com.norvania.math.sequences;

/**
 * A <code>CumulativeMovingAverage</code> object implements a moving average over a growing period
 */
public class CumulativeMovingAverage implements MovingAverage {
	
	private float lastValue = Float.NaN, cma = 0;
	private int count = 0;

	public CumulativeMovingAverage()
	{
	}

	public void push()
	{
		if (!Float.isNaN(lastValue)) {
			// Mean 4 over 2 values plus candidate 7 gives 4+3/3 = 5.
			cma += (lastValue-cma)/(count+1);
			count++;
			lastValue = Float.NaN;
		}
	}
	
	public float evaluate(float value)
	{
		lastValue = value;
		if (count == 0) {
			return value;
		}
		return Float.isNaN(value) ? cma : cma + (value-cma)/(count+1);
	}
}
