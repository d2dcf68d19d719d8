/*
 * A moving average with two operations: evaluate on a value, and push.
 */
package com.norvania.math.sequences;

public interface MovingAverage {
    public float evaluate(float value);
    public void push();
}
