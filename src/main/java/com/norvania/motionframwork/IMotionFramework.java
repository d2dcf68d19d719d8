package com.norvania.motionframwork;

import android.graphics.Canvas;

/**
 * An object whose drawing is prepared as frames and interpolated between them.
 */
public interface IMotionFramework {
    public enum InterpolationState { IDLE, REQUESTED, ACTIVE, IMMEDIATE }

    public void onPrepareFrame(boolean interpolate);
    public void onInterpolateFrame(float t, boolean last);
    public void onDrawFrame(Canvas canvas);
}
