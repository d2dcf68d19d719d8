/*
 * Fits least-squares curves to samples for linear, logarithmic, exponential, power-law and
 * polynomial models, and evaluates each one from its returned coefficient array. Each model has a
 * two-iterable form, which pairs x and y element by element until either runs out, and a
 * one-iterable form, which uses the positions 1, 2, 3, ... as x. A sample that holds NaN, or that
 * falls outside the domain of a logarithm the model takes, is dropped wherever the code checks for
 * it. Any fit left with fewer than two samples returns null. Polynomial fits build normal
 * equations from sums of powers of x and solve them in place by Gauss-Jordan elimination with full
 * pivoting.
 */
package com.norvania.math;

import java.util.Iterator;

public class LinearRegression {
    public static double[] linearFit(Iterable<Float> x, Iterable<Float> y, boolean noNanners)
    {
        // Linear fit: y = A + Bx, with minimum error

        double s0 = 0, s1 = 0, s2 = 0, s3 = 0, A, B;
        int N = 0;

        float xi, yi;

        Iterator<Float> ix = x.iterator();
        Iterator<Float> iy = y.iterator();

        while(ix.hasNext() && iy.hasNext())
        {
            xi = ix.next();
            yi = iy.next();

            // A pair is used only when neither value is NaN. The sums are s0 = Σy, s1 = Σx², s2 =
            // Σx and s3 = Σxy.
            if(!Float.isNaN(xi) && !Double.isNaN(yi))
            {
                s0 += yi;
                s1 += xi * xi;
                s2 += xi;
                s3 += xi * yi;

                N++;
            }
        }

        if(N < 2)
        {
            return null; // Two distinct data points or more required
        }
        else
        {
            // These are the closed-form normal-equation solutions. Example with points (1,1) and
            // (2,3): s0 = 4, s1 = 5, s2 = 3, s3 = 7, N = 2, denominator 10 - 9 = 1, so A = 20 - 21
            // = -1 and B = 14 - 12 = 2, giving y = -1 + 2x. If every kept x is equal, the
            // denominator is zero and the result is infinite or NaN.
            A = (s0*s1 - s2*s3) / (N*s1 - s2*s2);
            B = (N*s3 - s2*s0) / (N*s1 - s2*s2);

            return new double[]{A, B};
        }
    }

    public static double[] linearFit(Iterable<Float> y, boolean noNanners)
    {
        // Linear fit: y = A + Bx, with minimum error

        double s0 = 0, s1 = 0, s2 = 0, s3 = 0, A, B;
        int N = 0;

        float yi, xi;

        // With the flag set, no element is checked for NaN.
        if(noNanners)
        {
            xi = 1;

            for(final float jyi : y)
            {
                yi = jyi;

                s0 += yi;
                s1 += xi * xi;
                s2 += xi;
                s3 += xi * yi;

                N++;
                xi += 1;
            }
        }
        else
        {
            // x advances for every element, skipped NaNs included, so the kept values keep their
            // original positions. Example: y = 2, NaN, 6 uses the points (1,2) and (3,6), which
            // gives A = 0 and B = 2.
            xi = 1;

            for(final float jyi : y)
            {
                yi = jyi;

                if(!Float.isNaN(yi))
                {
                    s0 += yi;
                    s1 += xi * xi;
                    s2 += xi;
                    s3 += xi * yi;

                    N++;
                }

                xi += 1;
            }
        }

        if(N < 2)
        {
            return null; // Two distinct data points or more required
        }
        else
        {
            A = (s0*s1 - s2*s3) / (N*s1 - s2*s2);
            B = (N*s3 - s2*s0) / (N*s1 - s2*s2);

            return new double[]{A, B};
        }
    }

    /**
     * Reads a as {A, B}, the layout that linearFit returns.
     */
    public static double linearEvaluate(double[] a, float x)
    {
        return a[0] + a[1]*x;
    }


    public static double[] logarithmicFit(Iterable<Float> x, Iterable<Float> y, boolean noNanners)
    {
        // Logarithmic fit: y = A + Bln(x), with minimum error (Log linear fit => lnx vs y)

        double s0 = 0, s1 = 0, s2 = 0, s3 = 0, A, B, lnxi;
        int N = 0;

        float xi, yi;

        Iterator<Float> ix = x.iterator();
        Iterator<Float> iy = y.iterator();

        while(ix.hasNext() && iy.hasNext())
        {
            xi = ix.next();
            yi = iy.next();

            // Samples with x ≤ 0 are dropped because ln x is undefined there. The sums are s0 =
            // Σy·ln x, s1 = Σy, s2 = Σln x and s3 = Σ(ln x)².
            if(!Float.isNaN(xi) && !Float.isNaN(yi) && xi > 0)
            {
                lnxi = Math.log(xi);

                s0 += yi*lnxi;
                s1 += yi;
                s2 += lnxi;
                s3 += lnxi*lnxi;

                N++;
            }
        }

        if(N < 2)
        {
            return null; // Two distinct data points or more required
        }
        else
        {
            // Fits y linearly against ln x: B is the slope and A = (Σy - B·Σln x) / N.
            B = (N*s0 - s1*s2) / (N*s3 - s2*s2);
            A = (s1 - B*s2) / N;

            return new double[]{A, B};
        }
    }

    public static double[] logarithmicFit(Iterable<Float> y, boolean noNanners)
    {
        // Logarithmic fit: y = A + Bln(x), with minimum error (Log linear fit => lnx vs y)

        double s0 = 0, s1 = 0, s2 = 0, s3 = 0, A, B, lnxi;
        int N = 0;

        float xi, yi;

        // Positions start at 1, so ln x starts at 0 and is never undefined here.
        if(noNanners)
        {
            xi = 1;

            for(final float jyi : y)
            {
                yi = jyi;
                lnxi = Math.log(xi);

                s0 += yi*lnxi;
                s1 += yi;
                s2 += lnxi;
                s3 += lnxi*lnxi;

                N++;
                xi += 1;
            }
        }
        else
        {
            xi = 1;

            for(final float jyi : y)
            {
                yi = jyi;

                if(!Float.isNaN(yi))
                {
                    lnxi = Math.log(xi);

                    s0 += yi*lnxi;
                    s1 += yi;
                    s2 += lnxi;
                    s3 += lnxi*lnxi;

                    N++;
                }

                xi += 1;
            }
        }

        if(N < 2)
        {
            return null; // Two distinct data points or more required
        }
        else
        {
            // Example with y = 0, 1 at positions 1, 2: s0 ≈ 0.693, s1 = 1, s2 ≈ 0.693, s3 ≈ 0.480.
            // That gives B ≈ 0.693 / 0.480 ≈ 1.443 and A ≈ (1 - 1.443 · 0.693) / 2 ≈ 0, so y ≈
            // 1.443·ln x.
            B = (N*s0 - s1*s2) / (N*s3 - s2*s2);
            A = (s1 - B*s2) / N;

            return new double[]{A, B};
        }
    }

    public static double logarithmicEvaluate(double[] a, double x)
    {
        return a[0] + a[1] * Math.log(x);
    }


    public static double[] exponentialFit(Iterable<Float> x, Iterable<Float> y, boolean noNanners)
    {
        // Exponential fit: y = Ae^Bx, with minimum error (Log linear fit => x vs lny)

        double s0 = 0, s1 = 0, s2 = 0, s3 = 0, s4 = 0, a, B, lnyi, A;
        int N = 0;

        float xi, yi;

        Iterator<Float> ix = x.iterator();
        Iterator<Float> iy = y.iterator();

        while(ix.hasNext() && iy.hasNext())
        {
            xi = ix.next();
            yi = iy.next();

            // Requires y > 0 for ln y. Each term is weighted by y: s0 = Σx²y, s1 = Σy·ln y, s2 =
            // Σxy, s3 = Σxy·ln y and s4 = Σy.
            if(!Float.isNaN(xi) && !Float.isNaN(yi) && yi > 0)
            {
                lnyi = Math.log(yi);

                s0 += xi*xi*yi;
                s1 += yi*lnyi;
                s2 += xi*yi;
                s3 += xi*yi*lnyi;
                s4 += yi;

                N++;
            }
        }

        if(N < 2)
        {
            return null; // Two distinct data points or more required
        }
        else
        {
            // Solves the weighted normal equations a·s4 + B·s2 = s1 and a·s2 + B·s0 = s3 for a =
            // ln A. Example with (0,1) and (1,e): s4 = 1+e, s2 = s0 = s1 = s3 = e, and the
            // determinant is e. That gives a = 0 and B = 1, so y = e^x.
            a = (s0*s1 - s2*s3) / (s4*s0 - s2*s2);
            B = (s4*s3 - s2*s1) / (s4*s0 - s2*s2);
            A = Math.exp(a);

            return new double[]{A, B};
        }
    }

    public static double[] exponentialFit(Iterable<Float> y, boolean noNanners)
    {
        // Exponential fit: y = Ae^Bx, with minimum error (Log linear fit => x vs lny)

        double s0 = 0, s1 = 0, s2 = 0, s3 = 0, s4 = 0, a, B, lnyi, A;
        int N = 0;

        float xi, yi;

        if(noNanners)
        {
            xi = 1;

            for(final float jyi : y)
            {
                yi = jyi;

                // Even with the flag set, the y > 0 test stays. It also rejects NaN, because any
                // comparison with NaN is false.
                if(yi > 0)
                {
                    lnyi = Math.log(yi);

                    s0 += xi*xi*yi;
                    s1 += yi*lnyi;
                    s2 += xi*yi;
                    s3 += xi*yi*lnyi;
                    s4 += yi;

                    N++;
                }

                xi += 1;
            }
        }
        else
        {
            xi = 1;

            for(final float jyi : y)
            {
                yi = jyi;

                if(!Float.isNaN(yi) && yi > 0)
                {
                    lnyi = Math.log(yi);

                    s0 += xi*xi*yi;
                    s1 += yi*lnyi;
                    s2 += xi*yi;
                    s3 += xi*yi*lnyi;
                    s4 += yi;

                    N++;
                }

                xi += 1;
            }
        }

        if(N < 2)
        {
            return null; // Two distinct data points or more required
        }
        else
        {
            a = (s0*s1 - s2*s3) / (s4*s0 - s2*s2);
            B = (s4*s3 - s2*s1) / (s4*s0 - s2*s2);
            A = Math.exp(a);

            return new double[]{A, B};
        }
    }

    /**
     * Reads a as {A, B}, with A already taken out of log form.
     */
    public static double exponentialEvaluate(double[] a, float x)
    {
        return a[0]*Math.exp(a[1]*x);
    }


    public static double[] powerLawFit(Iterable<Float> x, Iterable<Float> y, boolean noNanners)
    {
        // Power fit: y = Ax^B, with minimum error (Log log linear fit => lnx vs lny)
        double s0 = 0, s1 = 0, s2 = 0, s3 = 0, A, B, lnxi, lnyi;
        int N = 0;

        float xi, yi;

        Iterator<Float> ix = x.iterator();
        Iterator<Float> iy = y.iterator();

        while(ix.hasNext() && iy.hasNext())
        {
            xi = ix.next();
            yi = iy.next();

            // Both x and y must be positive because both are logged. The sums are s0 = Σln x·ln y,
            // s1 = Σln x, s2 = Σln y and s3 = Σ(ln x)².
            if(!Double.isNaN(xi) && !Double.isNaN(yi) && xi > 0 && yi > 0)
            {
                lnxi = Math.log(xi);
                lnyi = Math.log(yi);

                s0 += lnxi*lnyi;
                s1 += lnxi;
                s2 += lnyi;
                s3 += lnxi*lnxi;

                N++;
            }
        }

        if(N < 2)
        {
            return null; // Two distinct data points or more required
        }
        else
        {
            // Fits ln y linearly against ln x: B is the slope, and A is e raised to the intercept.
            B = (N*s0 - s1*s2) / (N*s3 - s1*s1);
            A = Math.exp((s2 - B*s1) / N);

            return new double[]{A, B};
        }
    }

    public static double[] powerLawFit(Iterable<Float> y, boolean noNanners)
    {
        // Power fit: y = Ax^B, with minimum error (Log log linear fit => lnx vs lny)

        double s0 = 0, s1 = 0, s2 = 0, s3 = 0, A, B, lnxi, lnyi;
        int N = 0;

        float xi, yi;

        if(noNanners)
        {
            xi = 1;
            for(final float jyi : y)
            {
                yi = jyi;

                // This test also drops NaN, so the flag only decides whether there is a separate
                // NaN check.
                if(yi > 0)
                {
                    lnxi = Math.log(xi);
                    lnyi = Math.log(yi);

                    s0 += lnxi*lnyi;
                    s1 += lnxi;
                    s2 += lnyi;
                    s3 += lnxi*lnxi;

                    N++;
                }

                xi += 1;
            }
        }
        else
        {
            xi = 1;

            for(final float jyi : y)
            {
                yi = jyi;

                if(!Float.isNaN(yi) && yi > 0)
                {
                    lnxi = Math.log(xi);
                    lnyi = Math.log(yi);

                    s0 += lnxi*lnyi;
                    s1 += lnxi;
                    s2 += lnyi;
                    s3 += lnxi*lnxi;

                    N++;
                }

                xi += 1;
            }
        }

        if(N < 2)
        {
            return null; // Two distinct data points or more required
        }
        else
        {
            // Example with y = 1, 4 at positions 1, 2: s0 ≈ 0.961, s1 ≈ 0.693, s2 ≈ 1.386, s3 ≈
            // 0.480. That gives B ≈ 0.961 / 0.480 = 2 and A = e^0 = 1, so y = x².
            B = (N*s0 - s1*s2) / (N*s3 - s1*s1);
            A = Math.exp((s2 - B*s1) / N);

            return new double[]{A, B};
        }
    }

    public static double powerLawEvaluate(double[] a, float x)
    {
        return a[0]*Math.pow(x, a[1]);
    }


    /**
     * The fixed-degree wrappers all return coefficients lowest power first, which is the layout
     * polynomialEvaluate reads.
     */
    public static double[] quadraticFit(Iterable<Float> x, Iterable<Float> y, boolean noNanners)
    {
        return polynomialFit(2, x, y, noNanners);
    }

    public static double[] quadraticFit(Iterable<Float> y, boolean noNanners)
    {
        return polynomialFit(2, y, noNanners);
    }

    public static double quadraticEvaluate(double[] a, float x)
    {
        return polynomialEvaluate(a, x);
    }

    public static double[] cubicFit(Iterable<Float> x, Iterable<Float> y, boolean noNanners)
    {
        return polynomialFit(3, x, y, noNanners);
    }

    public static double[] cubicFit(Iterable<Float> y, boolean noNanners)
    {
        return polynomialFit(3, y, noNanners);
    }

    public static double cubicEvaluate(double[] a, float x)
    {
        return polynomialEvaluate(a, x);
    }

    public static double[] quarticFit(Iterable<Float> x, Iterable<Float> y, boolean noNanners)
    {
        return polynomialFit(4, x, y, noNanners);
    }

    public static double[] quarticFit(Iterable<Float> y, boolean noNanners)
    {
        return polynomialFit(4, y, noNanners);
    }

    public static double quarticEvaluate(double[] a, float x)
    {
        return polynomialEvaluate(a, x);
    }

    public static double[] quinticFit(Iterable<Float> x, Iterable<Float> y, boolean noNanners)
    {
        return polynomialFit(5, x, y, noNanners);
    }

    public static double[] quinticFit(Iterable<Float> y, boolean noNanners)
    {
        return polynomialFit(5, y, noNanners);
    }

    public static double quinticEvaluate(double[] a, float x)
    {
        return polynomialEvaluate(a, x);
    }

    public static double[] polynomialFit(int k, Iterable<Float> x, Iterable<Float> y, boolean noNanners)
    {
        // ps[p] accumulates Σx^p for p = 0..2k, which is every power the normal matrix needs.
        double s, A[][], B[], ps[] = new double[2*k + 1];
        int i, j, p, N = 0;

        float xi, yi;

        A = new double[k + 1][k + 1];
        B = new double[k + 1];

        Iterator<Float> ix = x.iterator();
        Iterator<Float> iy = y.iterator();

        while(ix.hasNext() && iy.hasNext())
        {
            xi = ix.next();
            yi = iy.next();

            if(!Float.isNaN(xi) && !Float.isNaN(yi))
            {
                s = 1;

                // s steps through 1, x, x², ..., so each pass adds xi^p to ps[p].
                for(p = 0; p < ps.length; p++)
                {
                    ps[p] += s;
                    s *= xi;
                }

                N++;
            }
        }

        // With at least k + 1 points, solve directly. With fewer, the method calls itself with
        // degree N - 1, which then satisfies N > k, so the call ends after one step and returns N
        // coefficients instead of k + 1.
        if(N > k)
        {
            for(i = 0; i <= k; i++)
            {
                for(j = 0; j <= k; j++)
                {
                    // The normal matrix has entry A[i][j] = Σx^(i+j).
                    A[i][j] = ps[i + j];
                }
            }

            // Starts a second pass, so both iterables must yield the same elements again.
            ix = x.iterator();
            iy = y.iterator();

            while(ix.hasNext() && iy.hasNext())
            {
                xi = ix.next();
                yi = iy.next();

                if(!Float.isNaN(xi) && !Float.isNaN(yi))
                {
                    for(j = 0; j <= k; j++)
                    {
                        // B[j] = Σx^j·y is the right-hand side of the normal equations. Example
                        // with k = 1 and points (0,1), (1,3): A = [[2,1],[1,1]] and B = [4,3],
                        // which solve to coefficients 1, 2, so y = 1 + 2x.
                        B[j] += Math.pow(xi, j)*yi;
                    }
                }
            }

            // solve replaces B with the coefficients. It fails on a zero pivot, for example when
            // there are fewer distinct x values than k + 1, and the method then returns null.
            if(!solve(A, B))
            {
                B = null;
            }

        }
        else if(N >= 2)
        {
            B = polynomialFit(N - 1, x, y, noNanners);
        }
        else
        {
            B = null; // Two or more distinct data points required
        }

        return B;
    }

    public static double[] polynomialFit(int k, Iterable<Float> y, boolean noNanners)
    {
        double s, A[][], B[], ps[] = new double[2*k + 1];
        int i, j, p, n, N = 0;

        float xi, yi;

        A = new double[k + 1][k + 1];
        B = new double[k + 1];

        if(noNanners)
        {
            xi = 1;

            for(final float jyi : y)
            {
                yi = jyi; // no-op

                s = 1;

                for(p = 0; p < ps.length; p++)
                {
                    ps[p] += s;
                    s *= xi;
                }

                N++;

                // Positions always advance, so with the flag set every element counts as a point.
                xi += 1;
            }
        }
        else
        {
            xi = 1;
            n = 0;

            for(final float jyi : y)
            {
                yi = jyi;

                s = 1;

                if(!Float.isNaN(yi))
                {
                    for(p = 0; p < ps.length; p++)
                    {
                        ps[p] += s;
                        s *= xi;
                    }

                    N++;
                }

                // Advances for NaN elements too, so the kept values keep their positions.
                xi += 1;
                n++;
            }

            // After the checked pass, the flag becomes true exactly when no NaN was seen. That
            // lets the second pass and the reduced-degree call skip the NaN check.
            noNanners = (n == N);
        }

        if(N > k)
        {
            for(i = 0; i <= k; i++)
            {
                for(j = 0; j <= k; j++)
                {
                    A[i][j] = ps[i + j];
                }
            }

            if(noNanners)
            {

                xi = 1;
                for(final float jyi : y)
                {
                    yi = jyi;

                    for(j = 0; j <= k; j++)
                    {
                        B[j] += Math.pow(xi, j) * yi;
                    }

                    xi += 1;
                }
            }
            else
            {

                xi = 1;
                for(final float jyi : y)
                {
                    yi = jyi;

                    if(!Float.isNaN(yi))
                    {
                        for(j = 0; j <= k; j++)
                        {
                            B[j] += Math.pow(xi, j) * yi;
                        }
                    }

                    xi += 1;
                }
            }

            if(!solve(A, B))
            {
                B = null;
            }

        }
        else if(N >= 2)
        {
            B = polynomialFit(N - 1, y, noNanners);
        }
        else
        {
            B = null; // Two or more distinct data points required
        }

        return B;
    }

    /**
     * Builds the powers of x step by step. a[i] is the coefficient of x^i, and a may have any
     * length. Example a = {1, 2, 3}, x = 2: 1 + 4 + 12 = 17.
     */
    public static double polynomialEvaluate(double[] a, float x)
    {
        double y, p;
        int i;

        y = 0;
        p = 1;

        for(i = 0; i < a.length; i++)
        {
            y += a[i]*p;
            p *= x;
        }

        return y;
    }

    private static boolean solve(double[][] a, double[] b)
    {
        // This routine is used for solving m-linear simultaneous equations.
        // Parameters:
        //    a[n][n]: The coefficient matrix.
        //    b[n]:    Vector of the right-hand side.
        // Return value:
        //    true if the solution is obtained corrently. Otherwise false.

        int irow = 0, icol = 0, i, j, k, l, n;
        double big, pivinv, dum, t;
        int[] col, row, piv;

        // piv marks the columns already used as pivots. row and col record each step's pivot
        // position for the column reordering at the end.
        n   = a.length;
        col = new int[n];
        row = new int[n];
        piv = new int[n];

        for (i = 0; i < n; i++) {
            piv[i] = 0;
        }
        for (i = 0; i < n; i++) {
            big = 0.0;
            // The search looks for the largest-magnitude entry among unused rows and columns.
            // Because the test is >=, even an all-zero remainder selects a cell, which the zero
            // check below then catches.
            for (j = 0; j < n; j++) {
                if (piv[j] == 1) {
                    continue;
                }
                for (k = 0; k < n; k++) {
                    if (piv[k] == 1) {
                        continue;
                    }
                    if (piv[k] == 0) {
                        if (Math.abs(a[j][k]) >= big) {
                            big = Math.abs(a[j][k]);
                            irow = j;
                            icol = k;
                        }
                    }
                }
            }
            (piv[icol])++;

            // Swaps the pivot row onto the diagonal, together with its right-hand side, so the
            // pivot sits at a[icol][icol].
            if (irow != icol) {
                for (j = 0; j < n; j++) {
                    t = a[irow][j];
                    a[irow][j] = a[icol][j];
                    a[icol][j] = t;
                }
                t     = b[irow];
                b[irow] = b[icol];
                b[icol] = t;
            }

            row[i] = irow;
            col[i] = icol;
            // A zero pivot means the system is singular, so the method returns false and leaves a
            // and b partly reduced.
            if (a[icol][icol] == 0) {
                return false;
            }
            // Setting the diagonal to 1 before scaling makes the scaled row correct whether a is
            // read as the matrix or as its inverse being built in place.
            pivinv = 1.0 / a[icol][icol];
            a[icol][icol] = 1.0;

            for (j = 0; j < n; j++) {
                a[icol][j] *= pivinv;
            }
            b[icol] *= pivinv;

            // Clears the pivot column from every other row, which is elimination above and below
            // the pivot in one step.
            for (j = 0; j < n; j++) {
                if (j != icol) {
                    dum = a[j][icol];
                    a[j][icol] = 0.0;
                    for (l = 0; l < n; l++) {
                        a[j][l] -= a[icol][l]*dum;
                    }
                    b[j] -= b[icol] * dum;
                }
            }
        }
        // Undoes the recorded swaps, in reverse order, on the columns of a only. b already holds
        // the solution in variable order.
        for (i = n - 1; i >= 0; i--) {
            if (row[i] != col[i]) {
                for (j = 0; j < n; j++) {
                    t    = a[j][row[i]];
                    a[j][row[i]] = a[j][col[i]];
                    a[j][col[i]] = t;
                }
            }
        }

        return true;
    }
}
