/*
 * Holds the category tick spacing for one animation frame of an axis, and copies the target
 * frame's values rather than blending them; size, add and remove carry no data.
 */
package com.norvania.controls.axes;

import com.norvania.motionframwork.IFrame;

public class AxisFrame implements IFrame {
    public float majorSep;
    public int majorPrecision;
    public int majorFirst;
    public int majorLast;
    public int minorDivisor;
    public int size() { return 0; }
    public void add(int offset, int size) {}
    public void remove(int offset, int size) {}
    /**
     * The result does not depend on t or prevFrame: all five fields are taken from nextFrame, so
     * spacing jumps straight to the target.
     */
    public void lerp(IFrame prevFrame, IFrame nextFrame, float t) {
        AxisFrame prevAxisFrame = (AxisFrame)prevFrame; 
        AxisFrame nextAxisFrame = (AxisFrame)nextFrame;
        
        majorSep = nextAxisFrame.majorSep;
        majorPrecision = nextAxisFrame.majorPrecision;
        majorFirst = nextAxisFrame.majorFirst;
        majorLast = nextAxisFrame.majorLast;
        minorDivisor = nextAxisFrame.minorDivisor;
    }

}
