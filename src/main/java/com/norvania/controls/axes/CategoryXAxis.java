/*
 * Maps the chart's horizontal window and plot-area edges onto the shared category scaling, and
 * draws the grid and labels for a horizontal category axis. prepareFrame fills an AxisFrame with
 * the major spacing and the visible range of major indices. onDrawFrame later reads the current
 * frame to draw alternating strips, one major line per major category, minor lines at group
 * centers or at intermediate categories, and one label per visible major category taken from the
 * uniform data source.
 */
package com.norvania.controls.axes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.norvania.controls.DataChart;
import com.norvania.controls.category.CategoryMode;
import com.norvania.motionframwork.IFrame;

/**
 * An axis with a category scaling scheme along the horizontal axis.
 */
public final class CategoryXAxis extends CategoryAxis {

    /**
     * Creates a new {@link CategoryXAxis} chart axis component.
     */
    public CategoryXAxis() {
        super();
    }

    /**
     * Only the height is measured, from getSize(); the width comes back as NaN.
     */
    @Override
    public float nominalWidth() {
        return Float.NaN;
    }

    @Override
    public float nominalHeight() {
        return getSize();
    }

    /**
     * The window's left and right edges act as the value range and the plot area's left and right
     * edges as the pixel range; the four forwarders below pass the same horizontal edges.
     */
    @Override
    public float categorySize(RectF windowRect, RectF viewportRect) {
      return this.categorySize(
          windowRect.left, windowRect.right,
          viewportRect.left, viewportRect.right
        );
    }

    @Override
    public float groupSize(RectF windowRect, RectF viewportRect) {
      return this.groupSize(
          windowRect.left, windowRect.right,
          viewportRect.left, viewportRect.right
        );
    }

    @Override
    public float groupCenter(int group, RectF windowRect, RectF viewportRect) {
      return this.groupCenter(
          group, 
          windowRect.left, windowRect.right,
          viewportRect.left, viewportRect.right
        );
    }

    @Override
    public float scaledPosition(float value, RectF windowRect, RectF viewportRect) {
      return this.scaledPosition(
          value,
          windowRect.left, windowRect.right,
          viewportRect.left, viewportRect.right
        );
    }

    @Override
    public float unscaledPosition(float value, RectF windowRect, RectF viewportRect) {
      return this.unscaledPosition(
          value,
          windowRect.left, windowRect.right,
          viewportRect.left, viewportRect.right
        );
    }

    @Override
    protected void prepareFrame(IFrame frame) {
      RectF windowRect = dataChart().getWindowRect();
      RectF viewportRect = dataChart().plotAreaRect();          
      // Major categories must end up at least 128 pixels apart. For example, with a category 10 px
      // wide and a resolution of 1, minorSep is ceil(3/10) = 1 and minorDivisor grows to 13 (13 ×
      // 10 ≥ 128), so majorSep is 13.
      prepareFrame((AxisFrame)frame, 128.f, windowRect.left, windowRect.right,
        viewportRect.left, viewportRect.right);
    }

    @Override
    public void onDrawFrame(Canvas canvas) {
        if (this.getVisibility() == View.VISIBLE) {
            AxisFrame frame = (AxisFrame)currFrame;
            // With no items, prepareFrame sets majorSep to 0, so nothing is drawn.
            if (frame.majorSep <= 0.f)
                return;
            
            // Assemble the needed resources.
            DataChart dataChart = dataChart();
            RectF windowRect = dataChart.getWindowRect();
            RectF gridAreaRect = dataChart.plotAreaRect();
            Paint stripPaint = this.stripPaint();
            Paint majorPaint = this.majorPaint();
            Paint minorPaint = this.minorPaint();
            
            // Render the strips and the grid lines.
            if (stripPaint != null || majorPaint != null || minorPaint != null) {
                canvas.save();
                // majorFirst and majorLast come from floor and ceil at the viewport edges, so
                // lines may fall outside the plot area; the clip hides them.
                canvas.clipRect(gridAreaRect.left, gridAreaRect.top, gridAreaRect.right, gridAreaRect.bottom);
                for (int majorCategory = frame.majorFirst; majorCategory <= frame.majorLast; majorCategory++) {
                    int category = majorCategory * (int)frame.majorSep;
                    float categoryPixel0 = scaledPosition(
                        category, windowRect, gridAreaRect);
                    // Strips cover every other major interval, from this major category to the
                    // next.
                    if (stripPaint != null && (majorCategory & 1) == 0) {
                        int nextCategory = (majorCategory + 1) * (int)frame.majorSep;
                        float categoryPixel1 = scaledPosition(
                            nextCategory, windowRect, gridAreaRect);
                        canvas.drawRect(
                            categoryPixel0, gridAreaRect.top,
                            categoryPixel1, gridAreaRect.bottom,
                            stripPaint);
                    }
                    if (majorPaint != null)
                        canvas.drawLine(categoryPixel0, gridAreaRect.bottom,
                            categoryPixel0, gridAreaRect.top, majorPaint);
                    if (minorPaint != null && frame.minorDivisor > 0) {
                        // A spacing of 1 comes from the wide-category branch, where minorDivisor
                        // is the group count in DISCRETE mode, so one line is drawn at each group
                        // center inside the category.
                        if (frame.majorSep == 1.f)
                            for (int group = 0; group < frame.minorDivisor; group++) {
                                categoryPixel0 = scaledPosition(
                                    majorCategory * frame.majorSep, windowRect, gridAreaRect)
                                    + groupCenter(group, windowRect, gridAreaRect);
                                canvas.drawLine(
                                    categoryPixel0,
                                    gridAreaRect.bottom,
                                    categoryPixel0, gridAreaRect.top, minorPaint);
                            }
                        else {
                            // This recovers the minorSep used in prepareFrame; in the example
                            // above, 13 / 13 gives 1, so lines fall at categories +1 through +12.
                            int minorSep = (int)(frame.majorSep / frame.minorDivisor);
                            // Index 0 is skipped because it coincides with the major line already
                            // drawn.
                            for (int minorCategory = 1; minorCategory < frame.minorDivisor;
                                minorCategory++)
                            {
                                categoryPixel0 = scaledPosition(
                                    majorCategory * frame.majorSep + minorCategory * minorSep, windowRect, gridAreaRect);
                                canvas.drawLine(
                                    categoryPixel0,
                                    gridAreaRect.bottom,
                                    categoryPixel0, gridAreaRect.top, minorPaint);
                            }
                        }
                    }
                }
                canvas.restore();
            }
            
            // Render the labels.
            Paint labelPaint = this.labelPaint();
            if (labelPaint != null) {
                LabelFormatter labelFormatter = this.getLabelFormatter();
                float labelOffset;
                // In DISCRETE mode scaledPosition divides by the item count, so positions are
                // category edges and half a category moves the label to the center; otherwise it
                // divides by count − 1 and positions are already the category points.
                if (this.actualCategoryMode() == CategoryMode.DISCRETE)
                    labelOffset = 0.5f * this.categorySize(windowRect, gridAreaRect);
                else
                    labelOffset = 0.f;
                final Rect labelBounds = new Rect();
                canvas.save();
                canvas.clipRect(this.labelAreaRect.left, this.labelAreaRect.top, this.labelAreaRect.right, this.labelAreaRect.bottom);
                for (int majorCategory = frame.majorFirst; majorCategory <= frame.majorLast; majorCategory++)
                {
                    int category = majorCategory * (int)frame.majorSep;
                    float categoryPixel0 = scaledPosition(
                        category, 
                        windowRect, gridAreaRect);
                    // The major range can reach past the data on either side, so the index is
                    // checked before reading an item.
                    if (category >= 0 && category < this.uniformDataSource.size()) {
                        final Object item = this.uniformDataSource.get(category);
                        final String val;
                        if (labelFormatter != null)
                            val = labelFormatter.format(this, item);
                        else
                            val = item.toString();
                        if (val != null) {
                            labelPaint.getTextBounds(val, 0, val.length(), labelBounds);
                            final float length = labelBounds.width();
                            // The text is centered on the category by subtracting half its
                            // measured width, with its baseline on the label area's bottom edge.
                            canvas.drawText(val, categoryPixel0 + labelOffset - 0.5f * length, this.labelAreaRect.bottom, labelPaint);
                        }
                    }
                }
                canvas.restore();
            }
        }
    }
    
}
