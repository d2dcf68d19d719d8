/*
 * Describes a gradient along the line from startPoint to endPoint and builds an Android
 * LinearGradient from it on the first getShader call, reusing it until a setter nulls the field.
 */
package com.norvania.graphics;

import android.graphics.LinearGradient;
import android.graphics.PointF;
import android.graphics.Shader;

public class LinearGradientBrush extends GradientBrush
{
    protected static final String startPointPropertyName = "StartPoint";
    /**
     * The default line runs from (0, 0) to (0, 1), vertical and one unit long.
     */
    private PointF startPoint = new PointF(0, 0);

    public void setStartPoint(PointF value) {
        // PointF is mutable and compared by reference, so moving the current point in place does
        // not rebuild the shader.
        if(startPoint != value) {
            PointF oldValue = startPoint;
            startPoint = value;
            onPropertyUpdate(startPointPropertyName, oldValue, value);
        }
    }

    public PointF getStartPoint() { return startPoint; }

    protected static final String endPointPropertyName = "EndPoint";
    private PointF endPoint = new PointF(0, 1);

    public void setEndPoint(PointF value) {
        if(endPoint != value) {
            PointF oldValue = endPoint;
            endPoint = value;
            onPropertyUpdate(endPointPropertyName, oldValue, value);
        }
    }

    public PointF getEndPoint() { return endPoint; }

    @Override
    public Shader getShader()
    {
        if (shader == null)
        {
            // Null positions make Android space the colors evenly.
            shader = new LinearGradient(startPoint.x, startPoint.y, endPoint.x, endPoint.y,
                    getColors(), getPositions(), getTileMode());
        }
        return shader;
    }

    @Override
    protected void onPropertyUpdate(String propertyName, Object oldValue, Object newValue)
    {
        super.onPropertyUpdate(propertyName, oldValue, newValue);

        if (propertyName == startPointPropertyName) {
            // invalidate shader
            shader = null;
            notifyListeners();
        }

        if(propertyName == endPointPropertyName) {
            // invalidate shader
            shader = null;
            notifyListeners();
        }
    }
}
