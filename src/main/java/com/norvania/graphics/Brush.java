/*
 * Defines the state every brush shares, a listener list, a single color and a cached shader, and
 * blends any two brushes in HSV space with alpha. Setters route through onPropertyUpdate, which
 * subclasses extend to drop the shader before listeners are notified. The static
 * fromAHSVInterpolation entry point picks a typed overload from the runtime types of both brushes;
 * each overload builds a fresh brush, taking colors from the int overload and stop arrays from
 * interpolateColors and interpolatePositions. createPalette samples that blend at evenly spaced
 * fractions.
 */
package com.norvania.graphics;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Shader;

import com.norvania.math.MathUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class Brush
{
    public interface Listener
    {
        void onUpdate();
    }

    /**
     * Each listener appears at most once, since addListener checks contains first, so it hears
     * each change once, in registration order.
     */
    private List<Listener> listeners = new ArrayList<>();

    /**
     * Opaque white by default; the gradient shaders here are built from the stop colors, not from
     * this value.
     */
    private int color = 0xFFFFFFFF;

    /**
     * With count 1 the only entry is the first brush; with count 3 the fractions are 0, 0.5 and 1.
     */
    public static List<Brush> createPalette(Brush first, Brush last, int count)
    {
        // A count of 0 or less returns an empty list, and with count 5 the fractions are 0, 0.25,
        // 0.5, 0.75 and 1. Entries are new brushes except where a blend hands back an input
        // itself, as gradient-to-solid blends do at fraction 1 and the fallback for unmatched
        // pairs always does.
        List<Brush> palette = new ArrayList<>();
        for (int i = 0; i < count; i++)
        {
            float fraction = count > 1 ? ((float)i) / (count - 1) : 0f;
            palette.add(fromAHSVInterpolation(first, last, fraction));
        }
        return palette;
    }

    protected Brush()
    {
    }

    public void addListener(Listener listener)
    {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Iterates a copy of the list, so a listener may add or remove listeners from inside onUpdate.
     */
    protected void notifyListeners()
    {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onUpdate();
        }
    }

    /**
     * Handlers compare names with ==, so setters must pass this constant itself, not an equal
     * string built at run time.
     */
    protected final static String colorPropertyName = "Color";

    public void setColor(int value) {
        if(color != value) {
            Integer oldValue = color;
            color = value;
            // Only Brush's handler reacts to this name, so a color change notifies listeners but
            // leaves a cached gradient shader in place.
            onPropertyUpdate(colorPropertyName, oldValue, value);
        }
    }

    public int getColor() { return color; }

    /**
     * Null means not built yet or invalidated; gradient subclasses null it when a property it
     * depends on changes, and the getShader overrides rebuild it on demand.
     */
    protected Shader shader;

    public Shader getShader() { return shader; }

    /**
     * Pairs are handled gradient-first: two solids blend colors, two gradients of the same kind
     * blend colors and geometry, and a gradient with a solid fades the stops toward that color. A
     * solid followed by a gradient is swapped with the fraction mirrored, so 0.25 becomes 0.75 and
     * the result still sits a quarter of the way from from. Other pairs, such as linear with
     * radial, fall through to the midpoint switch at the end.
     */
    public static Brush fromAHSVInterpolation(Brush from, Brush to, float fraction)
    {
        if (from instanceof SolidColorBrush)
        {
            if (to instanceof SolidColorBrush)
            {
                return fromAHSVInterpolation((SolidColorBrush)from, (SolidColorBrush)to, fraction);
            }
            else
            {
                // swap so the gradient brush comes first
                return fromAHSVInterpolation(to, from, 1.0f - fraction);
            }
        }
        else if (from instanceof LinearGradientBrush)
        {
            if (to instanceof LinearGradientBrush)
            {
                return fromAHSVInterpolation((LinearGradientBrush)from, (LinearGradientBrush)to, fraction);
            }
            else if (to instanceof SolidColorBrush)
            {
                return fromAHSVInterpolation((LinearGradientBrush)from, (SolidColorBrush)to, fraction);
            }
        }
        else if (from instanceof RadialGradientBrush)
        {
            if (to instanceof RadialGradientBrush)
            {
                return fromAHSVInterpolation((RadialGradientBrush)from, (RadialGradientBrush)to, fraction);
            }
            else if (to instanceof SolidColorBrush)
            {
                return fromAHSVInterpolation((RadialGradientBrush)from, (SolidColorBrush)to, fraction);
            }
        }
        else if (from instanceof SweepGradientBrush)
        {
            if (to instanceof SweepGradientBrush)
            {
                return fromAHSVInterpolation((SweepGradientBrush) from, (SweepGradientBrush) to, fraction);
            }
            else if (to instanceof SolidColorBrush)
            {
                return fromAHSVInterpolation((SweepGradientBrush)from, (SolidColorBrush)to, fraction);
            }
        }
        // Hard switch for unmatched pairs that returns an input itself: fraction 0.4 gives from,
        // 0.5 gives to.
        return fraction < 0.5 ? from : to;
    }

    public static Brush fromAHSVInterpolation(SolidColorBrush from, SolidColorBrush to, float fraction)
    {
        SolidColorBrush ret = new SolidColorBrush();
        ret.setColor(fromAHSVInterpolation(from.getColor(), to.getColor(), fraction));
        return ret;
    }

    /**
     * The color helpers clamp fraction to 0..1 but positions and points use it as given, so at 1.5
     * the colors stop at to's while positions and points overshoot.
     */
    public static Brush fromAHSVInterpolation(LinearGradientBrush from, LinearGradientBrush to, float fraction)
    {
        LinearGradientBrush ret = new LinearGradientBrush();
        ret.setColor(fromAHSVInterpolation(from.getColor(), to.getColor(), fraction));
        ret.setColors(interpolateColors(from.getColors(), to.getColors(), fraction));
        ret.setPositions(interpolatePositions(from.getPositions(), to.getPositions(), fraction));
        ret.setStartPoint(new PointF(
                from.getStartPoint().x * (1 - fraction) + to.getStartPoint().x * fraction,
                from.getStartPoint().y * (1 - fraction) + to.getStartPoint().y * fraction));
        ret.setEndPoint(new PointF(
                from.getEndPoint().x * (1 - fraction) + to.getEndPoint().x * fraction,
                from.getEndPoint().y * (1 - fraction) + to.getEndPoint().y * fraction));
        return ret;
    }

    /**
     * At fraction 1 or more the solid input itself is returned, not a copy. Otherwise the
     * gradient's positions and points are copied, so the result shares no array or PointF with
     * from.
     */
    public static Brush fromAHSVInterpolation(LinearGradientBrush from, SolidColorBrush to, float fraction)
    {
        if (fraction >= 1)
        {
            return to;
        }
        else
        {
            // keep the linear gradient's geometry and blend each stop toward the solid color
            LinearGradientBrush ret = new LinearGradientBrush();
            ret.setColor(fromAHSVInterpolation(from.getColor(), to.getColor(), fraction));
            ret.setColors(interpolateColors(from.getColors(), to.getColor(), fraction));
            ret.setPositions(from.getPositions() != null ? from.getPositions().clone() : null);
            ret.setStartPoint(new PointF(from.getStartPoint().x, from.getStartPoint().y));
            ret.setEndPoint(new PointF(from.getEndPoint().x, from.getEndPoint().y));
            return ret;
        }
    }

    /**
     * Same scheme as the linear case, with radius blended linearly: 0.5 to 1.0 at fraction 0.5
     * gives 0.75.
     */
    public static Brush fromAHSVInterpolation(RadialGradientBrush from, RadialGradientBrush to, float fraction)
    {
        RadialGradientBrush ret = new RadialGradientBrush();
        ret.setColor(fromAHSVInterpolation(from.getColor(), to.getColor(), fraction));
        ret.setColors(interpolateColors(from.getColors(), to.getColors(), fraction));
        ret.setPositions(interpolatePositions(from.getPositions(), to.getPositions(), fraction));
        ret.setCenter(new PointF(
            from.getCenter().x * (1 - fraction) + to.getCenter().x * fraction,
            from.getCenter().y * (1 - fraction) + to.getCenter().y * fraction));
        ret.setRadius(from.getRadius() * (1 - fraction) + to.getRadius() * fraction);
        return ret;
    }

    public static Brush fromAHSVInterpolation(RadialGradientBrush from, SolidColorBrush to, float fraction)
    {
        if (fraction >= 1)
        {
            return to;
        }
        else
        {
            // keep the radial gradient's geometry and blend each stop toward the solid color
            RadialGradientBrush ret = new RadialGradientBrush();
            ret.setColor(fromAHSVInterpolation(from.getColor(), to.getColor(), fraction));
            ret.setColors(interpolateColors(from.getColors(), to.getColor(), fraction));
            ret.setPositions(from.getPositions() != null ? from.getPositions().clone() : null);
            ret.setCenter(new PointF(from.getCenter().x, from.getCenter().y));
            ret.setRadius(from.getRadius());
            return ret;
        }
    }

    public static Brush fromAHSVInterpolation(SweepGradientBrush from, SweepGradientBrush to, float fraction)
    {
        SweepGradientBrush ret = new SweepGradientBrush();
        ret.setColor(fromAHSVInterpolation(from.getColor(), to.getColor(), fraction));
        ret.setColors(interpolateColors(from.getColors(), to.getColors(), fraction));
        ret.setPositions(interpolatePositions(from.getPositions(), to.getPositions(), fraction));
        ret.setCenter(new PointF(
          from.getCenter().x * (1 - fraction) + to.getCenter().x * fraction,
          from.getCenter().y * (1 - fraction) + to.getCenter().y * fraction));
        return ret;
    }

    public static Brush fromAHSVInterpolation(SweepGradientBrush from, SolidColorBrush to, float fraction)
    {
        if (fraction >= 1)
        {
            return to;
        }
        else
        {
            // keep the sweep gradient's geometry and blend each stop toward the solid color
            SweepGradientBrush ret = new SweepGradientBrush();
            ret.setColor(fromAHSVInterpolation(from.getColor(), to.getColor(), fraction));
            ret.setColors(interpolateColors(from.getColors(), to.getColor(), fraction));
            ret.setPositions(from.getPositions() != null ? from.getPositions().clone() : null);
            ret.setCenter(new PointF(from.getCenter().x, from.getCenter().y));
            return ret;
        }
    }

    /**
     * A null array counts as empty, and null comes back only when both are. The result takes the
     * longer length and the shorter side is padded with its last value, or 0 when empty: min [0,
     * 1] and max [0, 0.5, 1] at 0.5 give [0, 0.75, 1]. When min is longer the call swaps the
     * arrays and passes inverse, which keeps each side's weight.
     */
    private static float[] interpolatePositions(float[] min, float[] max, float fraction)
    {
        int minLength = min != null ? min.length : 0;
        int maxLength = max != null ? max.length : 0;

        // Both zero length
        if (minLength == 0 && maxLength == 0)
        {
            return null;
        }

        float inverse = 1 - fraction;

        // if the max is longer extend min to that size
        if (maxLength >= minLength)
        {
            float[] ret = new float[maxLength];

            for (int i = 0; i < minLength; i++)
            {
                ret[i] = min[i] * inverse + max[i] * fraction;
            }

            // extend min's last value
            float lastMin = minLength > 0 ? min[minLength - 1] : 0f;
            for (int i = minLength; i < maxLength; i++)
            {
                ret[i] = lastMin * inverse + max[i] * fraction;
            }
            return ret;
        }
        else
        {
            // swap so the longer array comes second
            return interpolatePositions(max, min, inverse);
        }
    }

    /**
     * Keeps min's length and fades each entry toward the one color; min is read without a null
     * check.
     */
    private static int[] interpolateColors(int[] min, int max, float fraction)
    {
        int[] ret = new int[min.length];
        for (int i = 0; i < min.length; i++)
        {
            ret[i] = fromAHSVInterpolation(min[i], max, fraction);
        }
        return ret;
    }

    /**
     * Padding follows interpolatePositions, but an empty side is padded with color 0, transparent
     * black, so null against an opaque array at 0.5 gives colors with alpha 127.
     */
    private static int[] interpolateColors(int[] min, int[] max, float fraction)
    {
        int minLength = min != null ? min.length : 0;
        int maxLength = max != null ? max.length : 0;

        // Both zero length
        if (minLength == 0 && maxLength == 0)
        {
            return null;
        }

        float inverse = 1 - fraction;

        // if the max is longer extend min to that size
        if (maxLength >= minLength)
        {
            int[] ret = new int[maxLength];

            for (int i = 0; i < minLength; i++)
            {
                ret[i] = fromAHSVInterpolation(min[i], max[i], fraction);
            }

            // extend min's last value
            int lastMin = minLength > 0 ? min[minLength - 1] : 0;
            for (int i = minLength; i < maxLength; i++)
            {
                ret[i] = fromAHSVInterpolation(lastMin, max[i], fraction);
            }
            return ret;
        }
        else
        {
            // swap so the longer array comes second
            return interpolateColors(max, min, inverse);
        }
    }

    /**
     * Clamping fraction first means values outside 0..1 return the end colors.
     */
    public static int fromAHSVInterpolation(int from, int to, float fraction)
    {
        fraction = MathUtil.clamp(fraction, 0, 1);

        float inverse = 1 - fraction;
        float[] fromHsv = new float[3];
        float[] toHsv = new float[3];
        Color.colorToHSV(from, fromHsv);
        Color.colorToHSV(to, toHsv);

        // grey will always get hue 0
        float fromHue = (fromHsv[1] > 0) ? fromHsv[0] : toHsv[0];
        // Borrowing the other hue keeps a grey-to-blue fade at hue 240 instead of sweeping from
        // hue 0 through yellow and green.
        float toHue = (toHsv[1] > 0) ? toHsv[0] : fromHsv[0];

        // choose the shortest route between the hues
        if (fromHsv[1] > 0 && toHsv[1] > 0 && Math.abs(toHue - fromHue) > 180)
        {
            // Hues 350 and 10 differ by 340, so toHue becomes 370; at fraction 0.5 the hue is 360,
            // wrapped to 0 by the modulo below, passing through red rather than across the circle.
            if (toHue > fromHue)
            {
                fromHue += 360;
            }
            else
            {
                toHue += 360;
            }
        }

        float[] hsv = new float[]{
                // hue
                (fromHue * inverse + toHue * fraction) % 360
                // saturation
                , fromHsv[1] * inverse + toHsv[1] * fraction
                // value
                , fromHsv[2] * inverse + toHsv[2] * fraction};
        // The cast truncates, so alpha 255 to 0 at fraction 0.5 gives 127.
        return Color.HSVToColor((int)(Color.alpha(from) * (1.0 - fraction) + Color.alpha(to) * fraction), hsv);
    }

    /**
     * Called when a property has been updated.
     */
    protected void onPropertyUpdate(String propertyName, Object oldValue, Object newValue)
    {
        // Subclass overrides call this first, then test their own names, so each change notifies
        // once.
        if(propertyName == colorPropertyName) {
            notifyListeners();
        }
    }
}
