/*
 * Base for series drawn against a category X axis and a numeric Y axis. Setting either axis or the
 * group reports the change through onPropertyUpdate, which for axis changes moves the scale
 * observer and scaleable registration from the old axis to the new one and requests a redraw.
 * Category indices and plot x pixels are converted through the category axis's scaledValue and
 * unscaledValue and the chart's window and plot rects. prepareBucketInfo works out how many
 * categories share one pixel-resolution bucket and which buckets are visible, storing the result
 * on a CategoryFrame.
 */
package com.norvania.controls.category;

import android.graphics.RectF;

import com.norvania.controls.DataChart;
import com.norvania.controls.Series;
import com.norvania.controls.axes.CategoryXAxis;
import com.norvania.controls.axes.NumericYAxis;
import com.norvania.scales.IScale;

/**
 * Base class for series plotted against a category X axis and a numeric Y axis.
 */
public abstract class CategorySeries extends Series {

    /**
     * onPropertyUpdate compares names by reference, so these exact constants must be passed for
     * axis changes to be recognised.
     */
    private static final String categoryAxisPropertyName = "CategoryAxis";
    protected static final String valueAxisPropertyName = "valueAxis";
    protected static final String groupPropertyName = "group";


    private CategoryXAxis categoryAxis;
    @SuppressWarnings("WeakerAccess")
    public void setCategoryAxis(CategoryXAxis value) {
        // Assigning the same instance fires no update.
        if (categoryAxis != value) {
            CategoryXAxis old = categoryAxis;
            categoryAxis = value;
            onPropertyUpdate(categoryAxisPropertyName, old, value);
        }
    }
    public CategoryXAxis getCategoryAxis() {
        return categoryAxis;
    }

    /**
     * Abstract method that returns the desired category mode.
     * @return The desired CategoryMode
     */
    public abstract CategoryMode categoryMode();

    private NumericYAxis valueAxis;
    /**
     * Specifies the {@link NumericYAxis} used to scale Y values.
     */
    public void setValueAxis(NumericYAxis value) {
        if (valueAxis != value) {
            NumericYAxis old = valueAxis;
            valueAxis = value;
            onPropertyUpdate(valueAxisPropertyName, old, valueAxis);
        }
    }
    public NumericYAxis getValueAxis() {
        return valueAxis;
    }

    /**
     * Group this series belongs to.
     */
    private int group;
    public void setGroup(int value) {
        if (group != value) {
            // Boxed so the old and new values reach onPropertyUpdate as objects.
            Integer oldValue = group;
            group = value;
            onPropertyUpdate(groupPropertyName, oldValue, value);
        }
    }

    public int getGroup() {
        return group;
    }

    protected float groupWidth() {
        return Float.NaN;
    }

    /**
     * Pixel distance between categories 0 and 1.
     */
    protected float categoryWidth() {
        return categoryToPlotArea(1)-categoryToPlotArea(0);
    }

    /**
     * Example: scaledValue gives 0.5, window left 0 and right 1 give x = 0.5, and a plot from 0 to
     * 400 gives 200.
     */
    protected float categoryToPlotArea(int index) {
        DataChart dc = dataChart();
        RectF plot = dc.plotAreaRect();
        RectF window = dc.getWindowRect();

        float value = categoryAxis.scaledValue(index);
        float x = (value - window.left) / (window.right - window.left);

        return plot.left * (1.0f - x) + plot.right * x;
    }

    /**
     * Inverse of categoryToPlotArea; floor maps any x inside a category to its index, and
     * positions left of category 0 give negative indices, for example -0.3 becomes -1.
     */
    protected int plotAreaToCategory(float x) {
        DataChart dc = dataChart();
        RectF plot = dc.plotAreaRect();
        RectF window = dc.getWindowRect();

        x = (x - plot.left) / (plot.right - plot.left);
        float value = window.left * (1.0f - x) + window.right * x;

        double index = categoryAxis.unscaledValue(value);

        return (int)Math.floor(index);
    }

    @Override
    public void onPlotAreaUpdate(RectF oldPlotArea, RectF plotArea) {
        super.onPlotAreaUpdate(oldPlotArea, plotArea);
        // Window and plot changes request a redraw with false, while scale and axis changes pass
        // true.
        requestRedraw(false);
    }

    @Override
    public void onWindowUpdate(RectF oldWindow, RectF window) {
        super.onWindowUpdate(oldWindow, window);
        requestRedraw(false);
    }

    @Override
    public void onScaleUpdate(IScale iScale) {
        requestRedraw(true);
    }

    @Override
    protected void onPropertyUpdate(String name, Object oldValue, Object newValue) {
        super.onPropertyUpdate(name, oldValue, newValue);
        // Both axes are treated as IScale here, so any axis value passed in must implement it.
        if (name == categoryAxisPropertyName || name == valueAxisPropertyName) {
            IScale oldScale = (IScale)oldValue;
            IScale newScale = (IScale)newValue;
            // The old axis is detached first so the series no longer receives notices or scaling
            // from an axis it stopped using.
            if (oldScale != null) {
                oldScale.removeObserver(scaleObserver);
                oldScale.removeScaleable(this);
            }
            if (newScale != null) {
                newScale.addObserver(scaleObserver);
                newScale.addScaleable(this);
            }
            requestRedraw(true);
        }
    }


    /**
     * Computes the bucket size and the visible bucket range for the frame.
     * Returns false when the chart, window, plot area, resolution or axes are not available.
     */
    @SuppressWarnings("ConstantConditions")
    protected boolean prepareBucketInfo(CategoryFrame catFrame) {
        RectF window = null, plot = null;
        DataChart chart = dataChart();
        if (chart != null) window = chart.getWindowRect();
        if (chart != null) plot = chart.plotAreaRect();
        float cr = Float.NaN;
        if (chart != null) cr = chart.getResolution();

        if (chart == null || window == null || window.isEmpty()
                || plot == null || plot.isEmpty() || Float.isNaN(cr)) {
            return false;
        }

        NumericYAxis valueAxis = getValueAxis();
        CategoryXAxis categoryAxis = getCategoryAxis();

        if (valueAxis == null || categoryAxis == null)
            return false;

        // Example: a plot 1000 pixels wide at resolution 2 gives 500 buckets.
        int buckets = (int) Math.ceil((plot.right - plot.left) / cr);

        // Category indices at the plot's left and right edges, widened outward by floor and ceil.
        int rangeMin = (int) Math.floor(categoryAxis.unscaledPosition(plot.left, window, plot));
        int rangeMax = (int) Math.ceil(categoryAxis.unscaledPosition(plot.right, window, plot));
        // Example: indices 0 to 1999 across 500 buckets gives 2000 / 500 = 4 categories per
        // bucket; the size never drops below 1, even when fewer categories than buckets are
        // visible.
        float bucketSize = Math.max(1.0f, (float) (rangeMax - rangeMin + 1) / (float) buckets);
        // With bucket size 4, first is 0 and last is ceil(1999 / 4) = 500.
        int first = (int) Math.floor((float) rangeMin / (bucketSize));
        int last = (int) Math.ceil((float) rangeMax / (bucketSize));

        // leaving a bit of a wiggle room.
        int wiggle = 1;

        first -= wiggle;
        last += wiggle;

        // clamp to the valid category range
        first = Math.max(first, 0);
        // Upper clamp to the bucket holding the final item: 1500 items with bucket size 4 give
        // ceil(1499 / 4) = 375.
        last = Math.min(last, (int) Math.ceil((float) (categoryAxis.itemsCount() - 1) / bucketSize));

        catFrame.bucketSize = bucketSize;
        catFrame.first = first;
        catFrame.last = last;
        return true;
    }
}
