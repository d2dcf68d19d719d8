/*
 * Base animation frame holding the visible category range, the categories per bucket and a flat
 * array of bucket values grouped in triples. lerp blends two frames element by element for
 * animation, taking the range and bucket size from the target frame without blending. When the
 * frames hold different numbers of triples, the shorter side is padded with its own last triple,
 * or zeros if empty. Subclasses define how buckets are added, removed and counted.
 */
package com.norvania.controls.category;

import com.norvania.motionframwork.IFrame;

/**
 * Iguana Frame Base Type
 */
public abstract class CategoryFrame implements IFrame {
    /**
     * First category
     */
    public int first;
    /**
     * Last category
     */
    public int last;
    /**
     * Bucket info
     */
    public float buckets[];
    /**
     * Number of units in each bucket.
     */
    public float bucketSize;

    /**
     * Set once an interpolated bucket's second and third values differ by more than two.
     */
    public boolean bucketsChunky = false;

    @Override
    public abstract void add(int start, int numberToAdd);

    @Override
    public abstract void remove(int start, int numberRemoved);

    @Override
    public abstract int size();

    /**
     * {@inheritDoc}
     */
    @Override
    public void lerp(IFrame f0, IFrame f1, float t) {
        // Both frames must be CategoryFrames or the casts throw.
        CategoryFrame frame0 = (CategoryFrame)f0;
        CategoryFrame frame1 = (CategoryFrame)f1;

        float t0 = 1.0f - t;

        // Range and bucket size jump straight to the target frame's values; only bucket contents
        // are blended.
        this.first = frame1.first;
        this.last = frame1.last;
        this.bucketSize = frame1.bucketSize;

        // The array is reallocated only when its length differs from the longer input, so buckets
        // must already be non-null; otherwise it is reused and overwritten.
        if (buckets.length != Math.max(frame0.buckets.length, frame1.buckets.length))
            buckets = new float[Math.max(frame0.buckets.length, frame1.buckets.length)];

        int size0 = frame0.buckets.length;
        int size1 = frame1.buckets.length;
        int l = Math.min(size0, size1);
        // Stepping by three relies on every buckets array having a length that is a multiple of
        // three.
        for (int i = 0; i < l; i += 3) {
            buckets[i + 0] = lerp(frame0.buckets[i + 0], t0, frame1.buckets[i + 0], t);
            buckets[i + 1] = lerp(frame0.buckets[i + 1], t0, frame1.buckets[i + 1], t);
            buckets[i + 2] = lerp(frame0.buckets[i + 2], t0, frame1.buckets[i + 2], t);
            bucketsChunky = bucketsChunky || Math.abs(buckets[i + 1] - buckets[i + 2]) > 2;
        }

        // Example: frame0 holds 6 values and frame1 holds 9; entries 6 to 8 blend from frame0's
        // last triple at 3 to 5 toward frame1's new triple, so new buckets grow out of the last
        // existing one.
        if (size1 > size0) {
            float m0 = size0 > 0 ? frame0.buckets[size0 - 3] : 0;
            float m1 = size0 > 0 ? frame0.buckets[size0 - 2] : 0;
            float m2 = size0 > 0 ? frame0.buckets[size0 - 1] : 0;
            for (int i = size0; i < size1; i += 3) {
                buckets[i + 0] = lerp(m0, t0, frame1.buckets[i + 0], t);
                buckets[i + 1] = lerp(m1, t0, frame1.buckets[i + 1], t);
                buckets[i + 2] = lerp(m2, t0, frame1.buckets[i + 2], t);
                bucketsChunky = bucketsChunky || Math.abs(buckets[i + 1] - buckets[i + 2]) > 2;
            }
        }

        // Mirror case: extra source triples shrink toward the target's last triple, or toward zero
        // if the target is empty.
        if (size0 > size1) {
            float m0 = size1 > 0 ? frame1.buckets[size1 - 3] : 0;
            float m1 = size1 > 0 ? frame1.buckets[size1 - 2] : 0;
            float m2 = size1 > 0 ? frame1.buckets[size1 - 1] : 0;
            for (int i = size1; i < size0; i += 3) {
                buckets[i + 0] = lerp(frame0.buckets[i + 0], t0, m0, t);
                buckets[i + 1] = lerp(frame0.buckets[i + 1], t0, m1, t);
                buckets[i + 2] = lerp(frame0.buckets[i + 2], t0, m2, t);
                bucketsChunky = bucketsChunky || Math.abs(buckets[i + 1] - buckets[i + 2]) > 2;
            }
        }
    }

    private float lerp(float u, float tu, float v, float tv) {
        // NaN inputs count as zero so a gap blends to or from zero instead of turning the result
        // into NaN; u 10, v NaN at t 0.25 gives 7.5.
        if (Float.isNaN(u)) u = 0;
        if (Float.isNaN(v)) v = 0;
        float value = u * tu + v * tv;
        return value;
    }
}
