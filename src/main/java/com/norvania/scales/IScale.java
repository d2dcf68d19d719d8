/*
 * Contract for a scale that converts data values to a 0..1 position and back. It can compute its
 * range from registered IScaleable data and tells its own Observer type about changes.
 */
package com.norvania.scales;

/**
 * Maps data values to a normalised 0..1 position.
 */
public interface IScale {
    public interface Observer {
        public void update(IScale sender, Object arg);
    }

    public float scaledValue(float unscaledValue);
    public float unscaledValue(float scaledValue);
    public boolean doAutoRange();
    public boolean autoRangeValid();
    public void invalidateAutoRange();
    public void addObserver(Observer o);
    public void removeObserver(Observer o);
    public void addScaleable(IScaleable scaleable);
    public void removeScaleable(IScaleable scaleable);
}
