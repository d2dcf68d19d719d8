package com.norvania.controls.axes;

import android.graphics.RectF;

import com.norvania.controls.Axis;
import com.norvania.controls.category.CategoryMode;
import com.norvania.controls.category.CategorySeries;
import com.norvania.data.UniformDataSource;
import com.norvania.scales.IScaleable;

import java.security.InvalidParameterException;
import java.util.Observable;
import java.util.Observer;

/**
 * Abstract superclass for X and Y axes based on a category scaling scheme.
 * A synthetic category range is automatically created based on the number of
 * categories. The values are considered to be evenly spaced along this axis.
 */
public abstract class CategoryAxis extends Axis {
    /**
     * Name of the {@link #getLabelFormatter} property.
     */
    public static final String labelFormatterPropertyName = "labelFormatter";

    /**
     * Name of the {@link #getDataSource} property.
     */
    protected static final String dataSourcePropertyName =
        "DataSource";

    /**
     * Name of the {@link #getGap} property.
     */
    protected static final String gapPropertyName = "gap";

    /**
     * Name of the {@link #getOverlap} property.
     */
    protected static final String overlapPropertyName = "overlap";

    /**
     * Name of the {@link #getCategoryMode} property.
     */
    protected static final String categoryModePropertyName =
        "categoryMode";

    /**
     * Name of the {@link #actualCategoryMode()} property.
     */
    protected static final String actualCategoryModePropertyName =
    "actualCategoryMode";

    /**
     * Name of the {@link #groupCount()} entry.
     */
    protected static final String groupCountPropertyName =
    "groupCount";

    /**
     * The data source the caller assigns; the getter instead reports what uniformDataSource holds.
     */
    private Iterable dataSource = null;
    protected UniformDataSource uniformDataSource = new UniformDataSource();

    private LabelFormatter labelFormatter = null;
    private float gap = 0.2f;
    private float overlap = 0.2f;
    private CategoryMode categoryMode = null;
    private CategoryMode actualCategoryMode;
    /**
     * Stays -1 until updateCategoryMode first runs, and is then the number of SPREAD series.
     */
    private int groupCount = -1;

    /**
     * Default label provider.
     */
    protected LabelFormatter defaultLabelFormatter = new LabelFormatter() {
        @Override
        public String format(CategoryAxis axis, Object value) {
            return value.toString();
        }
    };
    
    /**
     * Creates the axis and listens for changes of the underlying data source.
     */
    protected CategoryAxis() {
        // Every insert, remove, update or reset on the uniform data source is routed to
        // onDataUpdate.
        uniformDataSource.addObserver(new java.util.Observer() {
            @Override
            public void update(Observable observable, Object object) {
                onDataUpdate((UniformDataSource.UpdateArgs)object);
            }});
    }
    
    /**
     * Inserts or appends a {@link CategorySeries} to the series controlled
     * by this axis. The category mode affects the active
     * category mode.
     */
    @Override
    public void addScaleable(IScaleable scaleable) {
        // Only CategorySeries are accepted, because updateCategoryMode casts every scaleable to
        // CategorySeries.
        if (!(scaleable instanceof CategorySeries))
            throw new InvalidParameterException();
        super.addScaleable(scaleable);
        // Group indices and the actual mode depend on the full set of series, so they are
        // recomputed after every add.
        updateCategoryMode();
    }

    /**
     * Removes a {@link CategorySeries} from the series controlled
     * by this axis. The category mode affects the active
     * category mode.
     */
    @Override
    public void removeScaleable(IScaleable scaleable) {
        if (!(scaleable instanceof CategorySeries))
            throw new InvalidParameterException();
        super.removeScaleable(scaleable);
        // Recomputing after removal renumbers the remaining SPREAD groups so they stay contiguous
        // from 0.
        updateCategoryMode();
    }

    /**
     * Sets the items used as the categories of this axis.
     */
    public void setDataSource(final Iterable value) {
    if (dataSource != value) {
            final Iterable oldValue = dataSource;
            dataSource = value;
        // onPropertyUpdate forwards the new value to uniformDataSource, which then notifies
        // observers.
        onPropertyUpdate(dataSourcePropertyName, oldValue, value);
        }
    }
    
    /**
     * Returns the items used as the categories of this axis.
     */
    public Iterable getDataSource() {
        return uniformDataSource.getItemsSource();
    }

    public void notifyDataAdd(int position, int count) {
        uniformDataSource.insert(position, count);
    }
    
    public void notifyDataRemove(int position, int count) {
        uniformDataSource.remove(position, count);
    }

    public void notifyDataUpdate(int position, int count) {
        uniformDataSource.update(position, count);
    }
    
    public void notifyDataReset() {
        uniformDataSource.reset();
    }
    
    protected void onDataUpdate(UniformDataSource.UpdateArgs args) {
        // Action 3 only redraws; every other action also invalidates the auto range, since the
        // item count may have changed.
        if (args.action() == 3)
           requestRedraw(false);
        else {
           autoRangeValid = false;
           requestRedraw(false);
        }
    }
    
    public int itemsCount() {
        return uniformDataSource.size();
    }

    /**
     * Specifies the label formatter used to generate the label from the
     * associated value, or {@code null} to use the value.
     */
    public void setLabelFormatter(final LabelFormatter value) {
    if (labelFormatter != value) {
            final LabelFormatter oldValue = labelFormatter;
        labelFormatter = value;    
            onPropertyUpdate(labelFormatterPropertyName, oldValue, value);        
        }
    }
    
    /**
     * Returns the label formatter used to generate the label from the
     * associated value.
     * @return Label formatter to use, or {@code null} to use the value.
     */
    public LabelFormatter getLabelFormatter() {
        return labelFormatter;
    }
    
    /**
     * Sets the actual minimum and maximum values, using
     * the underlying data series.
     * @return true if the data range was updated.
     */
    @Override
    public boolean doAutoRange() {
        autoRangeValid = true;
        // The category range is always [0, itemsCount()]; observers are notified only when this
        // range actually changes.
        if (actualMinimumValue != 0.f || actualMaximumValue != itemsCount()) {
            setActualMinimumValue(0.f);
            setActualMaximumValue(itemsCount());
            requestRedraw(true);
           notifyObservers(null);
           return true;
        }
        return false;
    }

    /**
     * Sets the gap as a fraction of the category size.
     * The default is 0.2.
     */
    public void setGap(final float value) {
        // NaN is rejected explicitly, because NaN fails the "< 0" comparison.
        if (value < 0f || Float.isNaN(value))
            throw new InvalidParameterException();
        if (gap != value) {
            final Float oldValue = gap;
            gap = value;
            onPropertyUpdate(gapPropertyName, oldValue, value);
        }
    }

    /**
     * Gets the gap as a fraction of the category size.
     */
    public float getGap() {
        return gap;
    }
        
    /**
     * Sets the overlap fraction when drawing series from adjacent groups.
     * The value can be in the range [-1, 1].
     * The default is 0.2.
     */
    public void setOverlap(final float value) {
        // NaN fails both bound checks, so it is tested separately.
        if (value < -1f || value > +1f || Float.isNaN(value))
            throw new InvalidParameterException();
        if (overlap != value) {
            final Float oldValue = overlap;
            overlap = value;
            onPropertyUpdate(overlapPropertyName, oldValue, value);
        }
    }

    /**
     * Gets the overlap fraction when drawing series from adjacent groups.
     */
    public float getOverlap() {
        return overlap;
    }
    
    /**
     * Sets the category mode for this axis.
     * If {@code null} mode is selected automatically.
     */
    public void setCategoryMode(final CategoryMode value) {
        // SPREAD is a per-series mode and cannot be set as the axis mode.
        if (value == CategoryMode.SPREAD) 
            throw new IllegalArgumentException();
        if (categoryMode != value) {
            final CategoryMode oldValue = categoryMode;
            categoryMode = value;
            onPropertyUpdate(categoryModePropertyName, oldValue, value);
        }
    }

    /**
     * Gets the category mode for this axis.
     * If {@code null} mode is selected automatically.
     */
    public CategoryMode getCategoryMode() {
        return categoryMode;
    }
    
    /**
     * Returns the category mode currently used by this axis.
     */
    public CategoryMode actualCategoryMode() {
        return actualCategoryMode;
    }
    
    /**
     * Returns the number of groups when drawing {@code CategoryMode.SPREAD}
     * series.
     */
    protected int groupCount() {
        return groupCount;
    }

    private void updateCategoryMode() {
        CategoryMode categoryMode = getCategoryMode();
        // In automatic mode the axis is NUMERIC only if every series is NUMERIC; a single
        // non-NUMERIC series makes it DISCRETE.
        if (categoryMode == null) {
            categoryMode = CategoryMode.NUMERIC;
            for (IScaleable scaleable : scaleables()) {
                final CategorySeries categorySeries = (CategorySeries) scaleable;
                if (categorySeries.categoryMode() != CategoryMode.NUMERIC) {
                    categoryMode = CategoryMode.DISCRETE;
                }
            }
        }
        // SPREAD series get consecutive groups 0, 1, 2…; all other series get -1. For example,
        // series modes [SPREAD, NUMERIC, SPREAD] give groups 0, -1, 1 and groupCount 2.
        int group = 0;
        for (IScaleable scaleable : scaleables()) {
            final CategorySeries categorySeries = (CategorySeries) scaleable;
            if (categorySeries.categoryMode() == CategoryMode.SPREAD) {
                categorySeries.setGroup(group++);
            }
            else {
                categorySeries.setGroup(-1);
            }
        }
        final int groupCount = group;
        
        if (categoryMode != actualCategoryMode() ||
            groupCount != groupCount())
        {
            this.groupCount = groupCount;
            actualCategoryMode = categoryMode;
        }
            
    }
    
    /**
     * Return the size of a category along this axis.
     */
    protected float categorySize(float minimumValue, float maximumValue, float minimumRange, float maximumRange) {
        // Pixels per category: (range span) / (items × value span). For example, 400 px, 10 items
        // and a window of 0..1 gives 40 px.
        return (maximumRange - minimumRange) / (itemsCount() *
            (maximumValue - minimumValue));
    }

    /**
     * Returns the size of a category group along this axis.
     */
    protected float groupSize(float minimumValue, float maximumValue, float minimumRange, float maximumRange) {
        // Half the gap is subtracted from the category width. Groups then share the remaining
        // space, with overlap shrinking the total they need.
        final float categorySpace = 1.f - 0.5f * gap;
        return categorySize(maximumValue, minimumValue, maximumRange, minimumRange)
            * categorySpace / (groupCount - (groupCount - 1) * overlap);
    }

    /**
     * Return the center of a category along this axis.
     * @param group One of the group indices returned at the category scale.
     * @param minimumValue Minimum value for the value range.
     * @param maximumValue Maximum value for the value range.
     * @param minimumRange Minimum available scale range.
     * @param maximumRange Maximum available scale range.
     * @return The center of the group, in the scaled space.
     */
    protected float groupCenter(
        int group,
        float minimumValue, float maximumValue,
        float minimumRange, float maximumRange)
    {
        final float scaledPosition;
        if (actualCategoryMode() == CategoryMode.NUMERIC)
            scaledPosition = 0;
        else {
            float groupCenter = 0.5f;
            // A single group, or a series with group -1, is centred at the middle of the category.
            if (groupCount > 1 && group >= 0) {
                final float categorySpace = 1.f - gap * 0.5f;
                final float groupWidth =
                    categorySpace / (groupCount - (groupCount - 1) * overlap);
                final float groupSep =
                    (categorySpace - groupWidth) / (groupCount - 1);
                // For example, with gap 0.2, overlap 0.2 and 2 groups: space 0.9, width 0.5,
                // separation 0.4, giving centres 0.35 and 0.75.
                groupCenter = 0.5f * groupWidth + 0.25f * gap + group * groupSep;
            }
            scaledPosition = categorySize(minimumValue, maximumValue,
                minimumRange, maximumRange) * groupCenter;
        }
        return scaledPosition;
    }

    @Override
    public float scaledValue(float unscaledValue) {
        // Maps a value linearly so that the actual minimum becomes 0 and the actual maximum
        // becomes 1. This divides by zero when the two are equal.
        return (unscaledValue - actualMinimumValue) / (actualMaximumValue - actualMinimumValue);
    }

    protected float scaledPosition(float unscaledValue,
        float minimumValue, float maximumValue, float minimumRange, float maximumRange)
    {
        // DISCRETE mode spans itemsCount categories so there is room for the bar widths. Other
        // modes place points at indices 0..n-1, so they span n-1 steps.
        final int itemCount = Math.max(0, actualCategoryMode() == CategoryMode.DISCRETE ? itemsCount() : itemsCount() - 1);
        // With zero steps, such as a single non-discrete point, the value is centred at 0.5. The
        // NaN branch is unreachable because the count is clamped to 0 or more.
        final float categoryValue = itemCount >= 1 ? unscaledValue / itemCount : itemCount == 0 ? 0.5f : Float.NaN;
        return minimumRange + (maximumRange - minimumRange) * (
            (isInverted() ? 1.f - categoryValue : categoryValue) - minimumValue) /
            (maximumValue - minimumValue);
    }

    @Override
    public float unscaledValue(float scaledValue) {
        return actualMinimumValue * (1.f - scaledValue) + actualMaximumValue * scaledValue;
    }
    
    protected float unscaledPosition(float scaledPosition,
        float minimumValue, float maximumValue, float minimumRange, float maximumRange)
    {
        float unscaledPosition = minimumValue +
            (scaledPosition - minimumRange) * (maximumValue - minimumValue) /
            (maximumRange - minimumRange);
        // Inversion is applied in normalised 0..1 space, mirroring the step in scaledPosition.
        if (isInverted())
            unscaledPosition = 1.f - unscaledPosition;
        final int itemCount = Math.max(0, actualCategoryMode() == CategoryMode.DISCRETE ? itemsCount() : itemsCount() - 1);
        return itemCount * unscaledPosition;
    }

    /**
     * Computes the major and minor category spacing of the frame for the
     * visible range, so that major categories are at least
     * {@code minCategoryPixelSize} apart.
     */
    protected void prepareFrame(AxisFrame frame, float minCategoryPixelSize,
        float minimumValue, float maximumValue, float minimumRange, float maximumRange)
    {
        // With no items, majorSep 0 tells onDrawFrame to draw nothing.
        if (itemsCount() == 0) {
            frame.majorSep = 0.f;
            frame.majorFirst = 0;
            frame.majorLast = 0;
            frame.minorDivisor = 0;
        }
        else {
            final float resolution = dataChart().getResolution();
            final float categoryPixelSize = categorySize(minimumValue, maximumValue,
                minimumRange, maximumRange);
            int minorDivisor = 0;
            int majorSep;
            // When categories are narrower than the minimum, the minor step is set to at least 3
            // px × resolution. The major step is then the smallest multiple of that minor step
            // that reaches minCategoryPixelSize.
            if (categoryPixelSize < minCategoryPixelSize) {
                final float minorPixelSep = 3.f * resolution;
                final int minorSep = (int)Math.ceil(minorPixelSep / categoryPixelSize);
                // minorDivisor starts at 0, so the first test always passes and the divisor ends
                // at 1 or more.
                while (minorSep * minorDivisor * categoryPixelSize < minCategoryPixelSize)
                    minorDivisor++;
                majorSep = minorSep * minorDivisor;
            }
            else {
                majorSep = 1;
                if (actualCategoryMode() == CategoryMode.DISCRETE)
                    minorDivisor = groupCount();
                else
                    minorDivisor = 0;
            }
            frame.majorSep = majorSep;
            // The visible edges are converted back to category indices and then to major tick
            // indices, rounded outward so partly visible ticks are still included.
            frame.majorFirst = (int)Math.floor(unscaledPosition(minimumRange,
                minimumValue, maximumValue, minimumRange, maximumRange) / majorSep);
            frame.majorLast = (int)Math.ceil(unscaledPosition(maximumRange,
                minimumValue, maximumValue, minimumRange, maximumRange) / majorSep);
            frame.minorDivisor = minorDivisor;
        }
    }

    @Override
    public void onPropertyUpdate(final String name, final Object oldValue, final Object newValue) {
      super.onPropertyUpdate(name, oldValue, newValue);

      // Property names are compared by reference, so only the class's own constants will match.
      if (name == dataSourcePropertyName) {
          uniformDataSource.setItemsSource(dataSource);
      }
      else if (name == overlapPropertyName || name == gapPropertyName) {
              notifyObservers(null);
      }
      else if (name == categoryModePropertyName)
          updateCategoryMode();
    }

    /**
     * Provides a label for a category value.
     */
    public interface LabelFormatter {
        String format(CategoryAxis axis, Object val);
    }

    public abstract float categorySize(RectF windowRect, RectF viewportRect);
    
    public abstract float groupSize(RectF windowRect, RectF viewportRect);

    public abstract float groupCenter(int group, RectF windowRect, RectF viewportRect);

}
