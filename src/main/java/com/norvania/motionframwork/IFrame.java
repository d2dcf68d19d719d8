package com.norvania.motionframwork;

/**
 * One snapshot of drawable geometry that can be blended with another.
 */
public interface IFrame {
    public int size();
    public void add(int offset, int size);
    public void remove(int offset, int size);
    /**
     * Overwrites this frame with the blend of prevFrame and nextFrame at t (0..1).
     */
    public void lerp(IFrame prevFrame, IFrame nextFrame, float t);
}
