/*
 * Android view that draws chart series and axes over a window into the data, and pans, flings and
 * pinch-zooms that window from touch input. Series and scales are kept in observable lists whose
 * change callbacks attach each item to the chart, give each series a stable slot number and re-run
 * layout. Layout carves the plot area out of the view for outside axes. The window is a
 * sub-rectangle of the unit square: gestures pass a candidate to suggestWindow, which clamps it,
 * and setWindow then forwards it to every series and axis and asks for a redraw. onDraw
 * auto-ranges scales, steps each element through its interpolation states, and keeps a ticker
 * running while any transition is under way.
 */
package com.norvania.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.norvania.ObservableList;
import com.norvania.RenderingHintType;
import com.norvania.Ticker;
import com.norvania.graphics.Brush;
import com.norvania.graphics.GradientBrush;
import com.norvania.graphics.LinearGradientBrush;
import com.norvania.motionframwork.IMotionFramework.InterpolationState;
import com.norvania.scales.IScale;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * A canvas view that displays a data chart.
 * 
 */
public final class DataChart extends View
{
    // Window listeners
    private List<WindowListener> windowListeners;
    /**
     * Listeners are called in the order they were added. Adding the same listener twice makes it
     * fire twice.
     */
    public void addWindowListener(WindowListener value) { windowListeners.add(value); }
    /**
     * Removes only the first matching entry, so a listener added twice is still notified once.
     */
    public void removeWindowListener(WindowListener value) { windowListeners.remove(value); }

    /**
     * A listener notified when the window property value is changing or has changed.
     * 
     * For example, the window property value changes as the result of panning or zooming 
     * the chart view: the onWindowChanged notification will be raised.
     */
    public interface WindowListener
    {
        /**
         * Fired when the window is changing.
         * 
         * @param value The DataChart firing this event.
         */
        void onWindowChanging(DataChart value);

        /**
         * Fired when the window has changed.
         * 
         * @param value The DataChart firing this event.
         */
        void onWindowChanged(DataChart value);
    }

    // <Constructor>
    private void ctor(Context context, AttributeSet attrs)
    {
        // Shared initialisation for all three constructors. The gesture listener fields are
        // assigned by their initialisers before this body runs, so the detectors below never
        // receive null listeners.
        windowListeners = new ArrayList<WindowListener>();

        gestureDetector = new GestureDetector(context, gestureListener);
        scaleGestureDetector = new ScaleGestureDetector(context, scaleGestureListener);

        // Base palette colours as ARGB. Each one becomes one gradient brush in the loop below.
        int[] colors = new int[] {
            0xff50a8be,
            0xfffc6754,             
            0xffedb22c, 
            0xff3c6399, 
            0xff91af49, 
            0xff91af49,   
        };

        // Property support must exist before setPalette at the end of this method, because
        // setPalette fires through it. The series list must also exist by then, because
        // onPropertyUpdate iterates it for the palette change.
        propertyChangeSupport = new PropertyChangeSupport(this);
        // Each add, remove or replace on these lists reaches the matching update handler as
        // CollectionChangedArgs, which carries an action code and the old and new items.
        series = new ObservableList<Series>();
        series.addObserver(new Observer() { public void update(Observable observable, Object data) {
            onSeriesUpdate((ObservableList.CollectionChangedArgs)data); }});
        scales = new ObservableList<IScale>();
        scales.addObserver(new Observer() { public void update(Observable observable, Object data) {
            onScalesUpdate((ObservableList.CollectionChangedArgs)data); }});

        // One brush per colour, in the same order as the colours.
        List<Brush> palette = new ArrayList<Brush>();
        for (int color : colors)
        {
            GradientBrush brush = new LinearGradientBrush();
            // The gradient runs from the full colour to the same RGB with alpha replaced by 0x20.
            // For example, 0xff50a8be ends at 0x2050a8be, a mostly transparent version of the same
            // colour.
            brush.setColors(new int[]{ color, color, (0xffffff & color) | 0x20000000 });
            palette.add(brush);
        }
        // The palette field is still null at this point, so this always counts as a change and
        // fires a palette property notification.
        this.setPalette(palette);
    }

    /**
     * Construct a new data chart.
     */
    public DataChart(Context context)
    {
        // Each constructor must call ctor after super, since the listener lists, detectors and
        // observable lists are created there.
        super(context);
        ctor(context, null);
    }

    /**
     * Construct a new data chart with the specified attributes.
     */
    public DataChart(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        ctor(context, attrs);
    }

    /**
     * Construct a new data chart with the specified attributes.
     */
    public DataChart(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        ctor(context, attrs);
    }
    // </Constructor>

    /**
     * Transform a point in pixel coordinates to world coordinates.
     */
    public PointF pixelToWorld(PointF pixel)
    {
        // Normalises the pixel to a 0..1 fraction of the plot area, then blends linearly between
        // the window edges. For example, with a plot area from 0 to 100, pixel x 25 gives 0.25;
        // with a window from 0.2 to 0.6 the world x is 0.2*0.75 + 0.6*0.25 = 0.3. plotAreaRect is
        // only set by layout, so this needs a layout first.
        float x = (pixel.x - plotAreaRect.left) / (plotAreaRect.right - plotAreaRect.left);
        float y = (pixel.y - plotAreaRect.top) / (plotAreaRect.bottom - plotAreaRect.top);
        return new PointF(window.left * (1f - x) + window.right * x, window.top * (1f - y) + window.bottom * y);
    }

    /**
     * Transform a point in world coordinates to pixel coordinates.
     */
    public PointF worldToPixel(PointF world)
    {
        return null;
    }

    // <Series>
    private ObservableList<Series> series;
    /**
     * Parallel to the series list, indexed by slot number. A removed series leaves null in its
     * slot, so the slot numbers of the remaining series do not shift.
     */
    private List<Series> slots = new ArrayList<Series>();
    /**
     * Returns the live observable list. Adding to or removing from it drives onSeriesUpdate.
     */
    public List<Series> series() { return series; }

    /**
     * Keeps the slots list and each series' slot and chart back-reference in step with the series
     * list.
     */
    private void onSeriesUpdate(ObservableList.CollectionChangedArgs args)
    {
        Series oldSeries = (Series)args.oldItem;
        Series newSeries = (Series)args.newItem;

        switch (args.action)
        {
            // Action 0 is not supported here and throws.
            case 0:
            {
                throw new UnsupportedOperationException();
            }

            case 1: // added: take the first free slot
            {
                // Reuses the lowest freed slot before growing the list. For example, slots [A,
                // null, C] give a new series D slot 1, while [A, B] give slot 2.
                int slot = slots.indexOf(null);
                if (slot == -1)
                {
                    slot = slots.size();
                    slots.add(newSeries);
                }
                else
                {
                    slots.set(slot, newSeries);
                }
                newSeries.setSlot(slot);
                newSeries.setChart(this);
                break;
            }
    
            case 2: // removed
            {
                // Relies on the series' own slot number rather than searching, and frees the slot
                // by nulling it so that later series keep their indices.
                int slot = oldSeries.slot();
                slots.set(slot, null);
                oldSeries.setSlot(-1);
                oldSeries.setChart(null);
                break;
            }
    
            case 3: // replaced
            {
                // The replacement takes over the old series' slot index, so the old series must be
                // present in slots.
                int slot = slots.indexOf(oldSeries);
                oldSeries.setSlot(-1);
                oldSeries.setChart(null);
                newSeries.setSlot(slot);
                newSeries.setChart(this);
                slots.set(slot, newSeries);
                break;
            }
        }
    }
    // </Series>

    // <Scales>
    private ObservableList<IScale> scales;
    public List<IScale> scales() { return scales; }

    /**
     * Only Axis instances get a chart back-reference; other scales are only tracked in the list.
     */
    private void onScalesUpdate(ObservableList.CollectionChangedArgs args)
    {
        Axis oldAxis = args.oldItem instanceof Axis ? (Axis)args.oldItem : null;
        Axis newAxis = args.newItem instanceof Axis ? (Axis)args.newItem : null;

        switch (args.action)
        {
            case 0:
            {
                throw new UnsupportedOperationException();
            }

            case 1: // added
            {
                if (newAxis != null)
                    newAxis.setChartView(this);
                break;
            }
    
            case 2: // removed
            {
                if (oldAxis != null)
                    oldAxis.setChartView(null);
                break;
            }
    
            case 3: // replaced
            {
                if (oldAxis != null)
                    oldAxis.setChartView(null);
                if (newAxis != null)
                    newAxis.setChartView(this);
                break;
            }
        }

        // Every action re-runs layout, because adding or removing an axis changes how much space
        // outside axes take from the plot area.
        this.layout();
        this.postInvalidate();
    }
    // </Scales>

    // <Properties>
    protected static final String gridDisplayTypePropertyName = "gridDisplayType";
    protected static final String horizontalZoomEnabledPropertyName = "HorizontalZoomEnabled";
    protected static final String interpolationDurationPropertyName = "interpolationDuration";
    protected static final String interpolatorPropertyName = "interpolator";
    protected static final String palettePropertyName = "palette";
    protected static final String resolutionPropertyName = "Resolution";
    protected static final String verticalZoomEnabledPropertyName = "VerticalZoomEnabled";

    private PropertyChangeSupport propertyChangeSupport;

    public void addPropertyChangeListener(PropertyChangeListener listener) { propertyChangeSupport.addPropertyChangeListener(listener); }
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) { propertyChangeSupport.addPropertyChangeListener(propertyName, listener); }
    public void removePropertyChangeListener(PropertyChangeListener listener) { propertyChangeSupport.removePropertyChangeListener(listener); }
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) { propertyChangeSupport.removePropertyChangeListener(propertyName, listener); }
    /**
     * Listeners are notified first. Only the resolution and grid display changes also schedule a
     * redraw here.
     */
    protected void onPropertyUpdate(String property, Object oldValue, Object newValue)
    {
        propertyChangeSupport.firePropertyChange(property, oldValue, newValue);

         if (property == interpolatorPropertyName)
         {
         }
         else if (property == interpolationDurationPropertyName)
         {
         }
         else if (property == resolutionPropertyName)
         {
            postInvalidate();
         }
         else if (property == gridDisplayTypePropertyName)
         {
             postInvalidate();
         }
         else if (property == palettePropertyName)
         {
            for (Series series : series())
            {
                series.slot();
            }
         }
    }

    /**
     * OvershootInterpolator goes past 1 before settling, so series and axes briefly move beyond
     * their targets. Setting this to null makes onInterpolate use linear progress.
     */
    private Interpolator interpolator = new OvershootInterpolator();
    public void setInterpolator(Interpolator value)
    {
        if (interpolator != value)
        {
            Interpolator oldValue = interpolator;
            interpolator = value;
            onPropertyUpdate(interpolatorPropertyName, oldValue, value);
        }
    }
    public Interpolator getInterpolator() { return interpolator; }

    /**
     * Transition length in milliseconds, used as the divisor in onInterpolate.
     */
    private long interpolationDuration = 1500;
    public void setInterpolationDuration(long value)
    {
        // Negative durations are rejected. Zero is accepted: any positive elapsed time then
        // divides to Infinity, which Math.min clamps to 1.
        if (value < 0)
        {
            throw new IllegalArgumentException();
        }
        
        if (interpolationDuration != value)
        {
            // Boxed so it can be passed as the property event's old value.
            Long oldValue = interpolationDuration;
            interpolationDuration = value;
            onPropertyUpdate(interpolationDurationPropertyName, oldValue, value);
        }
    }
    public long getInterpolationDuration() { return interpolationDuration; }

    /**
     * Compared by reference in setPalette, so a list edited in place fires no notification.
     */
    private List<Brush> palette;
    public void setPalette(List<Brush> value)
    {
        if (palette != value)
        {
            List<Brush> oldValue = palette;
            palette = value;
            onPropertyUpdate(palettePropertyName, oldValue, value);
        }
    }
    public List<Brush> getPalette() { return palette; }

    /**
     * When false, horizontal panning, flinging and pinch scaling are all ignored.
     */
    private boolean horizontalZoomEnabled = false;
    public void setHorizontalZoomEnabled(boolean value)
    {
        if (horizontalZoomEnabled != value)
        {
            Boolean oldValue = horizontalZoomEnabled;
            horizontalZoomEnabled = value;
            onPropertyUpdate(horizontalZoomEnabledPropertyName, oldValue, value);
        }
    }
    public boolean getHorizontalZoomEnabled() { return horizontalZoomEnabled; }

    /**
     * When false, vertical panning, flinging and pinch scaling are all ignored.
     */
    private boolean verticalZoomEnabled = false;
    public void setVerticalZoomEnabled(boolean value)
    {
        if (verticalZoomEnabled != value)
        {
            Boolean oldValue = verticalZoomEnabled;
            verticalZoomEnabled = value;
            onPropertyUpdate(verticalZoomEnabledPropertyName, oldValue, value);
        }
    }
    public boolean getVerticalZoomEnabled() { return verticalZoomEnabled; }

    /**
     * Must stay at least 1; setResolution throws for smaller values.
     */
    private float resolution = 3;
    public void setResolution(float value)
    {
        if (value < 1)
        {
            throw new IllegalArgumentException();
        }

        if (resolution != value)
        {
            if (value >= 1)
            {
                Float oldValue = resolution;
                resolution = value;
                onPropertyUpdate(resolutionPropertyName, oldValue, value);
            }
        }
    }
    public float getResolution() { return resolution; }

    /**
     * Selects the draw order of axes and series in onDraw.
     */
    private GridDisplayType gridDisplayType = GridDisplayType.BACK;
    public void setGridDisplayType(GridDisplayType value)
    {
        if (gridDisplayType != value)
        {
            GridDisplayType oldValue = gridDisplayType;
            gridDisplayType = value;
            onPropertyUpdate(gridDisplayTypePropertyName, oldValue, value);
        }
    }
    public GridDisplayType getGridDisplayType() { return gridDisplayType; }
    // </Properties>

    // <Gesture detection>
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;

    /**
     * Get the current chart instance.
     */
    private DataChart dataChart() { return this; }

    // Gesture detector
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onDown(MotionEvent e) 
        {
            // Claim the gesture so that the following events are delivered
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            RectF window = getWindowRect();
            // Converts pixel velocity to window units per second by the fraction of the data
            // currently shown, negated so the content follows the finger. For example, window
            // width 0.5, view width 1000 and velocityX -2000 give 1.0. A full-width window (width
            // 1) cannot fling.
            velocityX = horizontalZoomEnabled && (window.width() < 1) ? -window.width() * velocityX / getWidth() : 0;
            velocityY = verticalZoomEnabled && (window.height() < 1) ? -window.height() * velocityY / getHeight() : 0;

            if ((velocityX != 0) || (velocityY != 0))
            {
                // Only starts a fling when at least one axis is able to move.
                flingWindow(velocityX, velocityY);
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            RectF window = getWindowRect();
            // Same pixel-to-window scaling as a fling, but not negated. For example, window width
            // 0.25, view width 800 and distanceX 80 shift the window by 0.025.
            distanceX = horizontalZoomEnabled && (window.width() < 1) ? window.width() * (distanceX / getWidth()) : 0;
            distanceY = verticalZoomEnabled && (window.height() < 1) ? window.height() * (distanceY / getHeight()) : 0;

            if ((distanceX != 0) || (distanceY != 0))
            {
                // The shifted window is clamped by suggestWindow. Listeners below are notified
                // even when clamping leaves the window unchanged.
                suggestWindow(new RectF(
                    window.left + distanceX, window.top + distanceY,
                    window.right + distanceX, window.bottom + distanceY));

                for (WindowListener listener : windowListeners)
                {
                    listener.onWindowChanged(dataChart());
                }

                return true;
            }

            return true;
        }
    };

    private ScaleGestureDetector.OnScaleGestureListener scaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener()
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            RectF window = getWindowRect();
            // The focus point in world coordinates stays fixed while the window scales around it.
            PointF c = pixelToWorld(new PointF(detector.getFocusX(), detector.getFocusY()));

            float sx = horizontalZoomEnabled ? detector.getScaleFactor() : 1;
            float sy = verticalZoomEnabled ? detector.getScaleFactor() : 1;

            if ((sx != 1) || (sy != 1))
            {                
                // Each edge's distance from the focus is divided by the scale factor. For example,
                // window [0,1], focus 0.5 and factor 2 give distances 0.25, so the window becomes
                // [0.25, 0.75]. Factors below 1 widen the window, and suggestWindow caps the width
                // at 1.
                float left = (c.x - window.left) / sx;
                float right = (window.right - c.x) / sx;
                float top = (c.y - window.top) / sy;
                float bottom = (window.bottom - c.y) / sy;
                suggestWindow(new RectF(c.x - left, c.y - top, c.x + right, c.y + bottom));

                for (WindowListener listener : windowListeners)
                {
                    listener.onWindowChanged(dataChart());
                }

                return true;
            }

            return true;
        }
    };

    /**
     * Drives onFlingTick while enabled. It is switched on by flingWindow and switched off at an
     * edge or when the end time passes.
     */
    private final Ticker flingTicker = new Ticker(
        new Ticker.Listener()
        {
            @Override
            public void onTick(float dt) { onFlingTick(dt); }
        });

    private long flingStartTime;
    private float flingEndTime;
    private PointF flingStartPosition;
    private PointF flingVelocity;
    /**
     * Decay time constant in seconds, shared by flingWindow for the end time and onFlingTick for
     * the displacement.
     */
    float tau = 0.1f;

    /**
     * Records the fling's start time, start centre and velocity in window units per second, then
     * enables the fling ticker.
     */
    public void flingWindow(float vx, float vy)
    {
        double d = -0.1; 
        double tb = Math.abs(vx) / -d;  // time to brake

        if (vx > 0)
        {
            double D = 1 - window.right;    // maximum decelerating distance
            double tb1 = 2 * D / Math.abs(vx);
        }

        // Current pixel velocity
        double pv = plotAreaRect.width() * vx / window.width();

        // Estimated distance traveled from rest to v0x under a constant deceleration -kv(t)
        double pb = tau * vx * (1 - Math.exp(-tb / tau));

        // Compute the fling end time based on the slower axis time to rest
        float threshold = 1e-4f;
        // Picks the time at which the slower axis's exponentially decaying speed falls to the
        // threshold: tau*ln(|v|/threshold). For example, tau 0.1 and |vx| 1 give about 0.92 s. A
        // zero component makes log(threshold/0) infinite, so that axis yields -Infinity and max
        // picks the other one.
        float te = (float)Math.max(-tau * Math.log(threshold / Math.abs(vx)), -tau * Math.log(threshold / Math.abs(vy)));

        flingStartTime = System.currentTimeMillis();
        flingEndTime = te; 
        // The fling is tracked as motion of the window centre; the width and height are re-read on
        // every tick.
        flingStartPosition = new PointF(window.centerX(), window.centerY());
        flingVelocity = new PointF(vx, vy);
        flingTicker.setEnabled(true);
    }

    // Notified when the fling ticker ticks and interpolates the chart window
    private void onFlingTick(float dt)
    {
        // Seconds since flingWindow, measured from wall-clock time rather than by summing dt.
        float time = (System.currentTimeMillis() - flingStartTime) / 1000.0f;
        float v0x = flingVelocity.x;

        // d(t) = v(0) tau (1 - exp(-t/tau))
        double d = tau * v0x * (1 - Math.exp(-time / tau));  // distance traveled from rest to v0x
        // Displacement d(t) = tau*v0*(1 - exp(-t/tau)) approaches tau*v0. For example, v0 1 and
        // tau 0.1 give a total travel of 0.1, with 0.063 reached at t = 0.1 s. Only x advances; y
        // stays at the starting centre, so the vertical velocity only affects the end time.
        float cx = flingStartPosition.x + (float)d; 
        float cy = flingStartPosition.y; 
        float w = getWindowRect().width();
        float h = getWindowRect().height();

        if (v0x > 0)
        {
            // Stops the fling once the right edge reaches 1, pinning the window there.
            if (cx + 0.5f * w >= 1)
            {
                cx = 1 - 0.5f * w;
                flingTicker.setEnabled(false);
            }
        }

        if (v0x < 0)
        {
            // Stops the fling once the left edge reaches 0.
            if (cx - 0.5f * w <= 0)
            {
                cx = 0.5f * w;
                flingTicker.setEnabled(false);
            }
        }

        // Calls setWindow directly, so suggestWindow's clamping is not applied here; only the
        // horizontal edge checks above bound the result.
        setWindow(new RectF(cx - 0.5f * w, cy - 0.5f * h, cx + 0.5f * w, cy + 0.5f * h));

        for (WindowListener listener : windowListeners)
        {
            listener.onWindowChanged(dataChart());
        }

        if (time >= flingEndTime)
        {
            flingTicker.setEnabled(false);
        }
    }

    /**
     * Clamps a proposed window into the unit square and applies it only if an edge actually
     * changes.
     */
    public void suggestWindow(RectF value)
    {
        if (value == null)
        {
            throw new IllegalArgumentException();
        }

        // A NaN edge keeps the current window's edge, so callers can move only some sides.
        float left = ((value != null) && !Float.isNaN(value.left) && !Float.isNaN(value.left))
            ? value.left 
            : window.left;
        float top = ((value != null) && !Float.isNaN(value.top) && !Float.isNaN(value.top))
            ? value.top 
            : window.top;
        float right = ((value != null) && !Float.isNaN(value.right) && !Float.isNaN(value.right))
            ? value.right 
            : window.right;
        float bottom = ((value != null) && !Float.isNaN(value.bottom) && !Float.isNaN(value.bottom))
            ? value.bottom 
            : window.bottom;

        // Keep the bounds very close to the [0,1] range
        final float epsilon = 0;
    
        // A width over 1 is reset to exactly 1 around its centre before the shift checks below.
        float dx = right - left;
        if (dx > 1)
        {
            // Make the set bounds as large as possible        
            float cX = 0.5f * (left + right);
            left = cX - 0.5f;
            right = cX + 0.5f;
        }

        // Shifts the window right without resizing. For example, left -0.1 and right 0.4 become 0
        // and 0.5.
        if (left < 0f - epsilon)
        {
            right -= left;
            left = 0f - epsilon;
        }

        if (right > 1f + epsilon)
        {
            // Shifts the window left without resizing. Together with the width cap above, this
            // keeps the bounds inside [0,1].
            left -= (right - (1f + epsilon));
            right = 1f + epsilon;
        }

        float dy = bottom - top;
        if (dy > 1)
        {
            // Make the set bounds as large as possible        
            float cY = 0.5f * (bottom + top);
            top = cY - 0.5f;
            bottom = cY + 0.5f;
        }

        if (top < 0f - epsilon)
        {
            bottom -= top;
            top = 0f - epsilon;
        }

        if (bottom > 1f + epsilon)
        {
            top -= (bottom - (1f + epsilon));
            bottom = 1f + epsilon;
        }

        // Skipping an unchanged window avoids a redundant update cascade and redraw for every
        // clamped gesture event.
        if ((left != window.left) || (top != window.top) ||
            (right != window.right) || (bottom != window.bottom))
        {
            setWindow(new RectF(left, top, right, bottom));
        }
    }
    // </Gesture detection>

    // <Plot area>
    private RectF plotAreaRect;
    /**
     * Null until the first layout. Returns the live rectangle.
     */
    public RectF plotAreaRect() { return plotAreaRect; }

    private void setPlotAreaRect(RectF value)
    {
        // Compared by reference; layout always passes a new RectF, so every layout notifies.
        if (plotAreaRect != value)
        {
            RectF oldValue = plotAreaRect;
            plotAreaRect = value;
            onPlotAreaUpdate(oldValue, value);
        }
    }

    /**
     * Series are told first, then axes, then a redraw is posted.
     */
    protected void onPlotAreaUpdate(RectF oldPlotArea, RectF newPlotArea)
    {
        for (Series series : series())
        {
            series.onPlotAreaUpdate(oldPlotArea, newPlotArea);
        }

        for (IScale scale : scales)
        {
            if (scale instanceof Axis)
            {
                Axis axis = (Axis)scale;
                axis.onPlotAreaUpdate(oldPlotArea, newPlotArea);
            }
        }

        this.postInvalidate();
    }
    // </Plot area>
    
    // <Window>
    private RectF window = new RectF(0, 0, 1, 1);
    /**
     * Compared by reference: a new RectF with the same values still notifies, while editing the
     * current instance in place does not.
     */
    public void setWindow(RectF value)
    {
        if (value == null)
        {
            throw new IllegalArgumentException();
        }

        if (value != window)
        {
            RectF oldValue = window;
            window = value;
            onWindowUpdate(oldValue, value);
        }
    }
    /**
     * Returns the live instance, so changing its fields moves the window without any
     * notifications.
     */
    public RectF getWindowRect() { return window; }

    /**
     * Forwards the change to every series and axis so they can recompute their mapping before the
     * posted redraw.
     */
    protected void onWindowUpdate(RectF oldWindow, RectF newWindow)
    {
        for (Series series : series())
        {
            series.onWindowUpdate(oldWindow, newWindow);
        }

        for (IScale scale : scales)
        {
            if (scale instanceof Axis)
            {
                Axis axis = (Axis)scale;
                axis.onWindowUpdate(oldWindow, newWindow);
            }
        }

        this.postInvalidate();
    }
    // </Window>

    // <Animation>
    // Animation property ticker
    private final Ticker interpolationTicker = new Ticker(
        new Ticker.Listener()
        {
            @Override
            public void onTick(float dt) { onInterpolate(); }
        });

    // Notified when the interpolation ticker ticks and interpolates the chart properties
    protected void onInterpolate()
    {
        // A single timestamp is shared by every element in this tick so they stay in step.
        long time = System.currentTimeMillis();

        for (Series series : series())
        {
            if (series.interpolationState == InterpolationState.ACTIVE)
            {
                // Linear progress fraction clamped to 1. For example, 750 ms into a 1500 ms
                // duration gives 0.5.
                float t1 = Math.min((float)(time - series.interpolationStart) / interpolationDuration, 1);
                float t2 = interpolator != null ? interpolator.getInterpolation(t1) : t1;
                // The state becomes IDLE before the final frame, and the second argument tells the
                // series that this is its last interpolated frame.
                if (t1 == 1)
                    series.interpolationState = InterpolationState.IDLE;
                series.onInterpolateFrame(t2, t1 == 1);
            }
        }

        for (IScale scale : scales())
        {
            if (scale instanceof Axis)
            {
                Axis axis = (Axis)scale;
                if (axis.interpolationState == InterpolationState.ACTIVE)
                {
                    float t1 = Math.min((float)(time - axis.interpolationStart) / interpolationDuration, 1);
                    float t2 = interpolator != null ? interpolator.getInterpolation(t1) : t1;
                    if (t1 == 1)
                        axis.interpolationState = InterpolationState.IDLE;
                    axis.onInterpolateFrame(t2, t1 == 1);
                }
            }
        }

        // Each tick redraws; the ticker itself is switched on or off at the end of onDraw.
        this.postInvalidate();
    }
    // </Animation>

    // <Drawing>
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The plot area and axis label rectangles depend on the view size.
        layout();
    }

    /**
     * Draws every series clipped to the plot area. When activeTransitions is true, series that are
     * not animating are drawn from cached bitmaps so that only animating ones re-render each
     * frame.
     */
    private void drawSeries(Canvas canvas, boolean activeTransitions)
    {
        canvas.save();
        canvas.clipRect(plotAreaRect.left, plotAreaRect.top, plotAreaRect.right, plotAreaRect.bottom);

        for (Series series : series())
        {
            // REQUESTED starts a transition: the fast rendering hint is used, any cached bitmap is
            // dropped, and the series prepares its animated frame and becomes ACTIVE.
            if (series.interpolationState == InterpolationState.REQUESTED)
            {
                series.setRenderingHint(RenderingHintType.PERFORMANCE);
                series.bitmap = null;
                series.interpolationState = InterpolationState.ACTIVE;
                series.onPrepareFrame(true);
            }

            if (series.interpolationState == InterpolationState.ACTIVE)
            {
                // An animating series changes every frame, so it is drawn directly and never
                // cached.
                series.bitmap = null;
                series.onDrawFrame(canvas);
            }
            else
            {
                // IMMEDIATE applies a change without animation, then the series returns to IDLE.
                if (series.interpolationState == InterpolationState.IMMEDIATE)
                {
                    series.onPrepareFrame(false);
                    series.interpolationState = InterpolationState.IDLE;
                }

                if (activeTransitions)
                {
                    if (series.bitmap == null)
                    {
                        series.setRenderingHint(RenderingHintType.QUALITY);
                        // Renders the still series once at quality into a view-sized ARGB bitmap.
                        // Later frames only blit it while other series animate.
                        series.bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas tmp = new Canvas();
                        tmp.setBitmap(series.bitmap);
                        series.onDrawFrame(tmp);
                    }

                    canvas.drawBitmap(series.bitmap, 0, 0, paint);
                }
                else
                {
                    if (series.bitmap != null)
                    {
                        // The first frame after all transitions end reuses the cached bitmap one
                        // last time and then releases it. Later frames draw directly at quality.
                        canvas.drawBitmap(series.bitmap, 0, 0, paint);
                        series.bitmap = null;
                    }
                    else
                    {
                        series.setRenderingHint(RenderingHintType.QUALITY);
                        series.onDrawFrame(canvas);
                    }
                }
            }
        }

        canvas.restore();
    }

    /**
     * The same state machine as drawSeries, without caching or clipping: axes always redraw.
     */
    private void drawAxes(Canvas canvas, boolean activeTransitions)
    {
        for (IScale scale : scales())
        {
            if (scale instanceof Axis)
            {
                Axis axis = (Axis)scale;

                if (axis.interpolationState == InterpolationState.REQUESTED)
                {
                    axis.interpolationState = InterpolationState.ACTIVE;
                    axis.onPrepareFrame(true);
                }

                if (axis.interpolationState == InterpolationState.ACTIVE)
                {
                    axis.onDrawFrame(canvas);
                }
                else
                {
                    if (axis.interpolationState == InterpolationState.IMMEDIATE)
                    {
                        axis.onPrepareFrame(false);
                        axis.interpolationState = InterpolationState.IDLE;
                    }

                    axis.onDrawFrame(canvas);
                }
            }
        }
    }

    /**
     * Computes the plot area and each axis's label rectangle from the view size and the nominal
     * axis sizes. A NaN nominal width or height means the axis takes no space along that
     * dimension.
     */
    private void layout()
    {
        // The right and bottom edges are the last pixel coordinates, so they are one less than the
        // size.
        RectF plotArea = new RectF(0, 0, getWidth() - 1, getHeight() - 1);       

        // Fix-up the outside axes
        for (IScale scale : scales())
        {
            if (scale instanceof Axis)
            {
                Axis axis = (Axis)scale;
                // A finite width marks a vertical axis that takes a column; a finite height marks
                // a horizontal axis that takes a row.
                float axis_width = axis.nominalWidth();
                float axis_height = axis.nominalHeight();
                AxisPositionType axis_position = axis.getPosition();

                // Adjust the plot area rect for outside axes
                if (!Float.isNaN(axis_width))
                {
                    if ((axis_position == AxisPositionType.OUTSIDE_START))
                    {
                        // For a vertical axis, OUTSIDE_START is the left side and OUTSIDE_END is
                        // the right. Each outside axis narrows the plot area, so several stack
                        // outward.
                        axis.labelAreaRect.left = plotArea.left;
                        plotArea.left += axis_width;
                    }

                    if ((axis_position == AxisPositionType.OUTSIDE_END))
                    {
                        plotArea.right -= axis_width;
                        axis.labelAreaRect.left = plotArea.right;
                    }
                }

                if (!Float.isNaN(axis_height))
                {
                    if ((axis_position == AxisPositionType.OUTSIDE_START))
                    {
                        // For a horizontal axis, OUTSIDE_START is the bottom and OUTSIDE_END is
                        // the top. For example, a 500x300 view with a 30-high bottom axis and a
                        // 40-wide left axis gives a plot area (40, 0, 499, 269).
                        plotArea.bottom -= axis_height;
                        axis.labelAreaRect.top= plotArea.bottom;
                    }

                    if ((axis_position == AxisPositionType.OUTSIDE_END))
                    {
                        axis.labelAreaRect.top = plotArea.top;
                        plotArea.top += axis_height;
                    }
                }
            }
        }

        // Save the outside values used to offset the inside axes,
        // since if there are N inside axes, they should all be offset
        // from the plot area before we do the inside axis layout
        float left = plotArea.left;
        // These running edges advance as inside axes are placed, but plotArea itself is not
        // shrunk, so inside axes overlay the plot.
        float top = plotArea.top;
        float right = plotArea.right;
        float bottom = plotArea.bottom;

        // Fix-up the inside axes
        for (IScale scale : scales())
        {
            if (scale instanceof Axis)
            {
                Axis axis = (Axis)scale;
                float axis_width = axis.nominalWidth();
                float axis_height = axis.nominalHeight();
                AxisPositionType axis_position = axis.getPosition();

                if (!Float.isNaN(axis_width))
                {
                    if ((axis_position == AxisPositionType.INSIDE_START))
                    {
                        axis.labelAreaRect.left = left;
                        left += axis_width;
                    }
                    
                    if ((axis_position == AxisPositionType.INSIDE_END))
                    {
                        right -= axis_width;
                        axis.labelAreaRect.left = right;
                    }

                    // These three edges are completed for every axis with a finite width, outside
                    // ones included. This is why outside axes only got their left edge in the
                    // first pass and are finished here against the final plot area.
                    axis.labelAreaRect.top = plotArea.top;
                    axis.labelAreaRect.bottom = plotArea.bottom;
                    axis.labelAreaRect.right = axis.labelAreaRect.left + axis_width;
                }

                if (!Float.isNaN(axis_height))
                {
                    if ((axis_position == AxisPositionType.INSIDE_START))
                    {
                        axis.labelAreaRect.top = top;
                        top += axis_height;
                    }
                    
                    if ((axis_position == AxisPositionType.INSIDE_END))
                    {
                        bottom -= axis_height;
                        axis.labelAreaRect.top= bottom;
                    }

                    // Likewise, every horizontal axis spans the final plot area's width, with its
                    // height set from its top edge.
                    axis.labelAreaRect.bottom = axis.labelAreaRect.top + axis_height;
                    axis.labelAreaRect.left = plotArea.left;
                    axis.labelAreaRect.right = plotArea.right;
                }
            }
        }

        // Always a new rectangle, so series and axes are always notified.
        setPlotAreaRect(plotArea);
    }

    private Paint paint = new Paint();

    @Override
    public void onDraw(Canvas canvas)
    {
        for (IScale scale : scales())
        {
            // Auto-ranging runs before anything is drawn, so series and axes use the current range
            // on this frame.
            if (!scale.autoRangeValid())
            {
                scale.doAutoRange();
            }
        }

        // Series transitions decide how the series are drawn; an animating axis keeps the
        // interpolation ticker running as well.
        boolean activeTransitions = false;
        for (Series series : series())
        {
            // Any series that is starting or running a transition makes the other series draw from
            // cached bitmaps.
            if (series.interpolationState == InterpolationState.REQUESTED ||
                series.interpolationState == InterpolationState.ACTIVE)
            {
                activeTransitions = true;
                break;
            }
        }
        boolean activeAxisTransitions = false;
        for (IScale scale : scales())
        {
            // Axis transitions only keep the ticker alive; they do not change how series are
            // drawn.
            if (scale instanceof Axis && (((Axis)scale).interpolationState == InterpolationState.REQUESTED ||
                ((Axis)scale).interpolationState == InterpolationState.ACTIVE))
            {
                activeAxisTransitions = true;
            }
        }

        // Draw the grid, series and axes
        switch (gridDisplayType)
        {
        // FRONT draws axes over the series, BACK draws them underneath, and NONE leaves them out.
        case FRONT:
            drawSeries(canvas, activeTransitions);
            drawAxes(canvas, activeTransitions);
            break;

        case NONE:
            drawSeries(canvas, activeTransitions);
            break;

        case BACK:
            drawAxes(canvas, activeTransitions);
            drawSeries(canvas, activeTransitions);
            break;
        }

        // The ticker runs only while a series or an axis is requested or active, and it is
        // switched off on the first draw with none.
        interpolationTicker.setEnabled(activeTransitions || activeAxisTransitions);
    }
    // </Drawing>

    // <Event Handlers>
    /**
     * <p>Required method called by the Android framework to measure the dimension of the view.</p>
     * <p>The DataChart uses a width of 100 if its width is unspecified, and creates a square view if its height is unspecified.</p>
     *
     * @param widthMeasureSpec Specifies the width and its constraints.
     * @param heightMeasureSpec Specifies the height and its constraints.
     **/
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Only UNSPECIFIED modes are overridden. EXACTLY and AT_MOST use the size they were given.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        switch (widthMode)
        {
        case MeasureSpec.UNSPECIFIED:
            width = 100;
            break;
        }

        switch (heightMode)
        {
        case MeasureSpec.UNSPECIFIED:
            // Uses the already-resolved width, so a view with both sizes unspecified measures
            // 100x100.
            height = width;
            break;
        }

        setMeasuredDimension(width, height);
    }

    /**
     * <p>Passes the touch event to the scale and gesture detectors.</p>
     * 
     * @param motionEvent  The motion event being handled.
     * @return Returns true.
     **/
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        // Both detectors see every event, the scale detector first. Returning true keeps the rest
        // of the gesture coming to this view.
        scaleGestureDetector.onTouchEvent(motionEvent);
        gestureDetector.onTouchEvent(motionEvent);
        return true;
    }
    // </Event Handlers>
}
