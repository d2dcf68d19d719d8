/*
 * Plain brush carrying just the inherited color, settable at construction.
 */
package com.norvania.graphics;

public class SolidColorBrush extends Brush
{
    public SolidColorBrush()
    {
        super();
    }

    public SolidColorBrush(int color)
    {
        super();
        setColor(color);
    }
}
