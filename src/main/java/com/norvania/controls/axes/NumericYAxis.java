/*
 * Maps data values to vertical pixel positions for a Y axis and draws its horizontal gridlines,
 * alternating strips and tick labels. scaledPosition turns a value into a normalized fraction with
 * scaledValue, flips it unless the axis is inverted, then maps the window's top-to-bottom span
 * onto the plot's; unscaledPosition runs the same steps backwards. prepareFrame hands the plot's
 * vertical pixel span to scaleStrategy, and onDrawFrame reads majorFirst, majorLast, majorSep,
 * minorDivisor and majorPrecision from currFrame, choosing a drawing routine by scale type.
 */
package com.norvania.controls.axes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.norvania.controls.AxisLabelGravityType;
import com.norvania.motionframwork.IFrame;

/**
 * Numeric Y axis implementation.
 */
@SuppressWarnings("ucd")
public final class NumericYAxis extends NumericAxis {
    @Override
    public float nominalWidth() {
        return getSize();
    }

    /**
     * NaN marks that the axis gives no nominal height of its own; only its width is sized.
     */
    @Override
    public float nominalHeight() {
        return Float.NaN;
    }

    /**
     * Example: scaledValue gives 0.25, not inverted so 0.75; with window top 0, bottom 1 and plot
     * top 100, bottom 500 the result is 100 + 400 * 0.75 = 400. The flip puts larger values nearer
     * the top of the plot. A window whose top equals its bottom divides by zero here.
     */
    @Override
    public float scaledPosition(float position, RectF window, RectF plot) {
        float val = scaledValue(position);
        if (!isInverted()) val = 1.0f - val;

        return plot.top + (plot.bottom - plot.top) * (val - window.top) / (window.bottom - window.top);
    }

    /**
     * Exact inverse of scaledPosition: pixel 400 with the same rects gives 0.75, the flip gives
     * 0.25, and unscaledValue turns that back into a data value. The flip must come before
     * unscaledValue to mirror the forward order.
     */
    @Override
    public float unscaledPosition(float position, RectF window, RectF plot) {
        float val = window.top + (window.bottom - window.top) * (position - plot.top) / (plot.bottom - plot.top);
        if (!isInverted()) val = 1.0f - val;

        return unscaledValue(val);
    }

    @Override
    protected void prepareFrame(IFrame frame) {
        // The frame must be an AxisFrame, otherwise the cast throws.
        AxisFrame lineFrame = (AxisFrame)frame;

        RectF window = dataChart().getWindowRect();
        RectF plot = dataChart().plotAreaRect();

        // plot.bottom is passed before plot.top, so the strategy receives the pixel span running
        // from the bottom edge up to the top edge.
        scaleStrategy.prepareFrame(lineFrame, plot.bottom, plot.top);
    }

    @Override
    public void onDrawFrame(Canvas canvas) {
        // Nothing is drawn while hidden; PRICE shares the linear drawing path.
        if (getVisibility() == View.VISIBLE) {
            switch (getScaleType()) {
                case LINEAR:
                case PRICE:
                    drawLinearFrame(canvas, (AxisFrame)currFrame);
                    break;
                case LOGARITHMIC:
                    drawLogarithmicFrame(canvas, (AxisFrame)currFrame);
                    break;
                case EXPONENTIAL:
                    drawExponentialFrame(canvas, (AxisFrame)currFrame);
                    break;
            }
        }
    }

    /**
     * Two passes: grid strips and lines clipped to the plot area, then labels clipped to
     * labelAreaRect, each wrapped in save/restore so the clip does not leak to later drawing.
     */
    private void drawLinearFrame(Canvas canvas, AxisFrame frame) {
        RectF window = dataChart().getWindowRect();
        RectF plot = dataChart().plotAreaRect();

        Paint strip = stripPaint();
        Paint major = majorPaint();
        Paint minor = minorPaint();

        // The save and clip are skipped when no grid paint is set.
        if (strip != null || major != null || minor != null) {
            canvas.save();
            canvas.clipRect(plot.left, plot.top, plot.right, plot.bottom);

            float l = plot.left;
            float r = plot.right;

            // Major index k counts from floor(actualMinimumValue / majorSep); with minimum 13 and
            // separation 5 the base is 2, so k = 0 gives 10 and k = 1 gives 15.
            for (int k = frame.majorFirst; k < frame.majorLast; k++) {
                float v = frame.majorSep * (k + (float)Math.floor(actualMinimumValue / frame.majorSep));
                float y = scaledPosition(v, window, plot);

                // Strips fill only even k, spanning to the next major line, which gives
                // alternating bands; min and max order the edges because the flip puts y1 above y.
                if (strip != null && (k & 1) == 0) {
                    float v1 = frame.majorSep * ((k + 1) + (float)Math.floor(actualMinimumValue / frame.majorSep));
                    float y1 = scaledPosition(v1, window, plot);
                    canvas.drawRect(l, Math.min(y, y1), r, Math.max(y, y1), strip);
                }
                if (major != null) {
                    canvas.drawLine(l, y, r, y, major);
                }
                if (minor != null) {
                    // With minorDivisor 4, m runs 1 to 3, placing lines at quarter steps between
                    // major k and k+1; v and y are reused here.
                    for (int m = 1; m < frame.minorDivisor; m++) {
                        v = (k + (float)Math.floor(actualMinimumValue / frame.majorSep) + (float)m / (float)frame.minorDivisor) * frame.majorSep;
                        y = scaledPosition(v, window, plot);
                        canvas.drawLine(l, y, r, y, minor);
                    }
                }
            }

            canvas.restore();
        }

        Paint label = labelPaint();
        if (label != null){
            // A custom label formatter wins; otherwise the scale strategy formats values.
            LabelFormatter formatter = getLabelFormatter() != null ? getLabelFormatter() : scaleStrategy;
            Rect bounds = new Rect();
            AxisLabelGravityType alg = getLabelGravity();

            canvas.save();
            canvas.clipRect(labelAreaRect.left, labelAreaRect.top, labelAreaRect.right, labelAreaRect.bottom);

            for (int k = frame.majorFirst; k < frame.majorLast; k++) {
                float v = frame.majorSep * (k + (float)Math.floor(actualMinimumValue / frame.majorSep));
                float y = scaledPosition(v, window, plot);

                String text = formatter.format(this, v, frame.majorPrecision);
                label.getTextBounds(text, 0, text.length(), bounds);
                float ox = 0;
                // Half the text height added to the baseline roughly centres each label on its
                // tick line.
                float oy = 0.5f * bounds.height();
                // Example with a label area 80 wide and text 30 wide: START offsets 0, CENTER 25,
                // END 50.
                switch (alg) {
                    case START:
                        ox = 0;
                        break;
                    case CENTER:
                        ox = 0.5f * (labelAreaRect.width() - bounds.width());
                        break;
                    case END:
                        ox = labelAreaRect.width() - bounds.width();
                        break;
                }
                canvas.drawText(text, labelAreaRect.left + ox, y + oy, label);
            }

            canvas.restore();
        }
    }

    /**
     * No clipping is applied here. Major lines sit at 10^(k * majorSep), and each decade is split
     * linearly: majorSep 1, k = 2 and minorDivisor 9 give 100, 200, ... 900. A label is drawn at
     * every one of these values, while a minor line is drawn only for j > 0 because j = 0
     * coincides with the major line.
     */
    private void drawLogarithmicFrame(Canvas canvas, AxisFrame frame) {
        RectF window = dataChart().getWindowRect();
        RectF plot = dataChart().plotAreaRect();

        Paint strip = stripPaint();
        Paint major = majorPaint();
        Paint minor = minorPaint();
        Paint label = labelPaint();
        LabelFormatter formatter = getLabelFormatter() != null ? getLabelFormatter() : scaleStrategy;
        Rect bounds = new Rect();

        for (int k = frame.majorFirst; k < frame.majorLast; k++) {
            float major1 = (float)Math.pow(10, k * frame.majorSep);
            float y = scaledPosition(major1, window, plot);
            if (major != null) {
                canvas.drawLine(plot.left, y, plot.right, y, major);
            }
            for (int j = 0; j < frame.minorDivisor; j++) {
                float value = major1 + j * (10 * major1 - major1) / frame.minorDivisor;
                y = scaledPosition(value, window, plot);
                if (label != null) {
                    String text = formatter.format(this, value, frame.majorPrecision);
                    label.getTextBounds(text, 0, text.length() - 1, bounds);
                    canvas.drawText(text, plot.left + 0.5f, y + 0.5f * bounds.height(), label);
                }
                if (j > 0 && minor != null) canvas.drawLine(plot.left, y, plot.right, y, minor);
            }
        }
    }

    private void drawExponentialFrame(Canvas canvas, AxisFrame frame) {

    }
}
