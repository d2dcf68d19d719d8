/*
 * Describes a circular gradient by center and radius, building an Android RadialGradient lazily in
 * getShader and dropping it when center, radius or an inherited stop property changes.
 */
package com.norvania.graphics;

import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Shader;

public class RadialGradientBrush extends GradientBrush
{
    protected static final String centerPropertyName = "Center";
    /**
     * Defaults place a circle of radius 0.5 centred at (0.5, 0.5).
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

    protected static final String radiusPropertyName = "Radius";
    private float radius = 0.5f;

    public void setRadius(float value) {
        // Radius is compared by value, unlike the reference check on center.
        if(radius != value) {
            PointF oldValue = center;
            radius = value;
            onPropertyUpdate(radiusPropertyName, oldValue, value);
        }
    }

    public float getRadius() { return radius; }

    public RadialGradientBrush()
    {
    }

    @Override
    public Shader getShader()
    {
        if (shader == null)
        {
            // Built from current fields on the first call after any invalidation; null positions
            // spread colors evenly.
            shader = new RadialGradient(center.x, center.y, radius, getColors(), getPositions(), getTileMode());
        }
        return shader;
    }

    @Override
    protected void onPropertyUpdate(String propertyName, Object oldValue, Object newValue)
    {
        // Handles only center and radius; stop properties are handled by the super call.
        super.onPropertyUpdate(propertyName, oldValue, newValue);

        if(propertyName == centerPropertyName) {
            // invalidate shader
            shader = null;
            notifyListeners();
        }

        if(propertyName == radiusPropertyName) {
            // invalidate shader
            shader = null;
            notifyListeners();
        }
    }
}
