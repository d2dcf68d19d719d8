package com.norvania.math;

public class MathUtil {
    /**
     * A "nice" number (1, 2 or 5 times a power of ten) near range: rounded to the
     * nearest when round is true, else the next one not below it. NaN for a range
     * that is not a positive finite number.
     */
    public static float niceNum(float range, boolean round) {
        if (!(range > 0) || Float.isInfinite(range)) return Float.NaN;
        // Example: 130 gives exponent 2 and fraction 1.3. With round it yields 100; without, the
        // next step up is 200.
        double exponent = Math.floor(Math.log10(range));
        // a hair of slack, so that float input such as 0.05f stays at its own step
        double fraction = range / Math.pow(10, exponent) - 1e-6;
        double nice;
        if (round) {
            if (fraction < 1.5) nice = 1;
            else if (fraction < 3) nice = 2;
            else if (fraction < 7) nice = 5;
            else nice = 10;
        } else {
            if (fraction <= 1) nice = 1;
            else if (fraction <= 2) nice = 2;
            else if (fraction <= 5) nice = 5;
            else nice = 10;
        }
        return (float)(nice * Math.pow(10, exponent));
    }

    public static float clamp(float value, float min, float max) {
        // If min exceeds max, min is returned.
        return Math.max(min, Math.min(max, value));
    }

    public static double log2(double value) {
        // Gives -Infinity for 0 and NaN for negative input.
        return Math.log(value) / Math.log(2);
    }
}
