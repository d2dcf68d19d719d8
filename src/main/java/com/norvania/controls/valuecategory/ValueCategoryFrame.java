package com.norvania.controls.valuecategory;

import com.norvania.controls.category.CategoryFrame;
import com.norvania.motionframwork.IFrame;

/**
 * Frame of a value category series: the category buckets plus the trendline points.
 */
public class ValueCategoryFrame extends CategoryFrame {
    /**
     * Trendline points as x,y pairs.
     */
    public float trendlineBuckets[] = new float[0];

    public ValueCategoryFrame() {
        // Starting with an empty array makes size() 0 rather than throwing.
        buckets = new float[0];
    }

    /**
     * These do nothing: buckets are replaced whole, never spliced.
     */
    @Override
    public void add(int start, int numberToAdd) {}

    @Override
    public void remove(int start, int numberRemoved) {}

    /**
     * Three floats per bucket, e.g. 12 floats give 4 buckets.
     */
    @Override
    public int size() { return buckets.length / 3; }

    @Override
    public void lerp(IFrame f0, IFrame f1, float t) {
        super.lerp(f0, f1, t);
        // The trendline is not blended. It takes the target frame's array itself, whatever t is.
        trendlineBuckets = ((ValueCategoryFrame)f1).trendlineBuckets;
    }
}
