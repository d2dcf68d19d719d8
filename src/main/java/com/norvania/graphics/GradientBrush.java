/*
 * Adds stop colors, stop positions and a tile mode to Brush and keeps the cached shader in step
 * with them: each setter that sees a new reference calls onPropertyUpdate, which nulls the shader
 * and notifies listeners, so the subclass getShader rebuilds from current values.
 */
package com.norvania.graphics;

import android.graphics.Shader;

public class GradientBrush extends Brush
{
    protected static final String positionsPropertyName = "Positions";
    private float[] positions;

    public void setPositions(float[] value) {
        // Arrays are compared by reference, so editing the current array in place and setting it
        // again neither notifies nor drops the shader; pass a new array.
        if(positions != value) {
            float[] oldValue = positions;
            positions = value;
            onPropertyUpdate(positionsPropertyName, oldValue, value);
        }
    }

    public float[] getPositions() { return positions; }

    protected static final String colorsPropertyName = "Colors";
    private int[] colors;

    public void setColors(int[] value) {
        if(colors != value) {
            int[] oldValue = colors;
            colors = value;
            onPropertyUpdate(colorsPropertyName, oldValue, value);
        }
    }

    public int[] getColors() { return colors; }

    protected static final String tileModePropertyName = "TileMode";
    /**
     * CLAMP unless set otherwise.
     */
    private Shader.TileMode tileMode = Shader.TileMode.CLAMP;

    public void setTileMode(Shader.TileMode value) {
        if(tileMode != value) {
            Shader.TileMode oldValue = tileMode;
            tileMode = value;
            onPropertyUpdate(tileModePropertyName, oldValue, value);
        }
    }

    public Shader.TileMode getTileMode() { return tileMode; }

    @Override
    protected void onPropertyUpdate(String propertyName, Object oldValue, Object newValue)
    {
        // Super runs first so a color change still notifies; each name here notifies exactly once.
        super.onPropertyUpdate(propertyName, oldValue, newValue);

        if(propertyName == positionsPropertyName) {
            // invalidate shader
            shader = null;
            notifyListeners();
        }

        if(propertyName == colorsPropertyName) {
            // invalidate shader
            shader = null;
            notifyListeners();
        }

        if(propertyName == tileModePropertyName) {
            // invalidate shader
            shader = null;
            notifyListeners();
        }
    }
}
