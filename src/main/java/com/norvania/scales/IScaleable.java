package com.norvania.scales;

/**
 * Data that feeds a scale's automatic range.
 */
public interface IScaleable {
    /**
     * @return {min,max} of the data on the given scale, or null if this does not feed it.
     */
    public float[] range(IScale scale);
}
