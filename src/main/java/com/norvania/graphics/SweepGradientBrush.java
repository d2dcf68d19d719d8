/*
 * Adds a movable center to the gradient stop properties; a change of center, by reference, nulls
 * the cached shader and notifies listeners, as the other gradient properties do.
 */
package com.norvania.graphics;

import android.graphics.PointF;

public class SweepGradientBrush extends GradientBrush
{
    protected static final String centerPropertyName = "Center";
    /**
     * Starts at (0.5, 0.5), the same default as the radial brush.
     */
    private PointF center = new PointF(0.5f, 0.5f);

    public void setCenter(PointF value) {
        if(center != value) {
            PointF oldValue = center;
            center = value;
            onPropertyUpdate(centerPropertyName, oldValue, value);
        }
    }

    public PointF getCenter() { return center; }

    public SweepGradientBrush()
    {
    }

    @Override
    protected void onPropertyUpdate(String propertyName, Object oldValue, Object newValue)
    {
        super.onPropertyUpdate(propertyName, oldValue, newValue);

        if(propertyName == centerPropertyName) {
            // invalidate shader
            shader = null;
            notifyListeners();
        }
    }
}
