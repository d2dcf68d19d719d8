/*
 * Computes per-sample tangent slopes for a cardinal cubic Hermite spline, with samples either at
 * unit index spacing or at explicit x positions, and evaluates one Hermite segment from its two
 * end values and their tangents. Each public builder splits the samples into runs free of NaN and
 * passes every run of two or more points to a private worker, which fills the slopes for that run
 * in place in a shared result array.
 */
package com.norvania.math;

import java.util.List;

public class Interpolation {
    public static float[] interpolatingSpline(float[] ret, List<Float> y, float tension, boolean containsNaN)
    {
        int n = y.size();
        // The passed array is reused only when its length equals the sample count; otherwise a new
        // one is allocated, so callers must keep the returned array.
        if(ret == null || ret.length != n)
        {
            ret = new float[n];
        }

        if(containsNaN)
        {
            for(int i = 0; i < n; )
            {
                // NaN samples get NaN slopes. The next loop first marks the whole finite run NaN,
                // so a run of a single value, which cannot have a slope, stays NaN.
                while(i < n && Float.isNaN(y.get(i)))
                {
                    ret[i++] = Float.NaN;
                }

                int i0 = i;

                while(i < n && !Float.isNaN(y.get(i)))
                {
                    ret[i++] = Float.NaN;
                }

                // Only runs of at least two points reach the worker, which overwrites the NaN
                // placeholders with real slopes.
                if(i <= n && i - i0 > 1)
                {
                    interpolatingSpline(ret, y, tension, i0, i-1);
                }
            }
        }
        else if(n > 1)
        {
            interpolatingSpline(ret, y, tension, 0, n-1);
        }

        return ret;
    }

    /**
     * Takes x as the sample index. The end points get one-sided differences, and each interior
     * point j gets (1 - tension) times half of y[j+1] - y[j-1]. Example with y = 0, 1, 4 and
     * tension 0: the slopes are 1, 2, 3.
     */
    private static void interpolatingSpline(float[] ret, List<Float> y, float tension, int j0, int jn) {
        float xj = j0, xi;
        float yj = y.get(j0), yi;

        float xk = j0 + 1;
        float yk = y.get(j0 + 1);

        ret[j0] = (yk - yj) / (xk - xj);

        xi = xj;
        yi = yj;
        xj = xk;
        yj = yk;

        for(int j = j0+1; j < jn; j++)
        {
            xk = j + 1;
            yk = y.get(j + 1);

            ret[j] = (1 - tension) * (yk - yi) / 2;

            xi = xj;
            yi = yj;
            xj = xk;
            yj = yk;
        }

        ret[jn] = (yj - yi) / (xj - xi);
    }

    /**
     * Cubic Hermite basis for t from 0 to 1: it returns y0 at t = 0 and y1 at t = 1, and m0 and m1
     * are tangents per unit of t.
     */
    public static float interpolateSpline(float t, float y0, float m0, float y1, float m1) {
        float t2 = t * t;
        float t3 = t2 * t;

        return (2 * t3 - 3 * t2 + 1) * y0 + (t3 - 2 * t2 + t) * m0 + (-2 * t3 + 3 * t2) * y1 + (t3 - t2) * m1;
    }

    public static float[] interpolatingSpline(float[] ret, List<Float> x, List<Float> y, float tension, boolean containsNaN) {
        int n = y.size();
        if(ret == null || ret.length != n)
        {
            ret = new float[n];
        }

        if(containsNaN)
        {
            for(int i = 0; i < n; )
            {
                // A sample counts as missing if either its x or its y is NaN.
                while(i < n && (Float.isNaN(y.get(i)) || Float.isNaN(x.get(i))))
                {
                    ret[i++] = Float.NaN;
                }

                int i0 = i;

                while(i < n && (!Float.isNaN(y.get(i))) && (!Float.isNaN(x.get(i))))
                {
                    ret[i++] = Float.NaN;
                }

                if(i <= n && i - i0 > 1)
                {
                    interpolatingSpline(ret, x, y, tension, i0, i-1);
                }
            }
        }
        else if(n > 1)
        {
            interpolatingSpline(ret, x, y, tension, 0, n-1);
        }

        return ret;
    }

    /**
     * Uses the real x spacing for the slopes. An interior slope is (1 - tension)(y[j+1] - y[j-1])
     * / (x[j+1] - x[j-1]). Example with x = 0, 1, 3, y = 0, 2, 6 and tension 0.5: the slopes are
     * 2, then 0.5 * 6 / 3 = 1, then (6 - 2) / (3 - 1) = 2.
     */
    private static void interpolatingSpline(float[] ret, List<Float> x, List<Float> y, float tension, int j0, int jn) {
        float xj = x.get(j0), xi;
        float yj = y.get(j0), yi;

        float xk = x.get(j0 + 1);
        float yk = y.get(j0 + 1);

        ret[j0] = (yk - yj) / (xk - xj);

        xi = xj;
        yi = yj;
        xj = xk;
        yj = yk;

        for(int j = j0+1; j < jn; j++)
        {
            xk = x.get(j+1);
            yk = y.get(j+1);

            ret[j] = (1 - tension) * (yk - yi) / (xk - xi);

            xi = xj;
            yi = yj;
            xj = xk;
            yj = yk;
        }

        ret[jn] = (yj - yi) / (xj - xi);
    }
}
