package com.norvania.scales;

import com.norvania.graphics.Brush;
import com.norvania.math.MathUtil;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

/**
 * An abstract base class for implementing scales, used for visualization in
 * <code>IScaleView</code> objects.
 */
public abstract class Scale implements IScale {

	/**
	 * This flag indicates whether the current autorange settings are consistent
	 * with the set of data being scaled.
	 */
	protected boolean autoRangeValid = true;
	
	/**
	 * The highest number that effectively appears in an axis corresponding to this
	 * scale, be it implicitly (generated from the object's set of scaleables and
	 * autorange settings) or explicitly (set via
	 * <code>Scale::setActualMaximumValue()</code>).
	 */
	protected float actualMaximumValue;

	/**
	 * The lowest number that effectively appears in an axis corresponding to this
	 * scale, be it implicitly (generated from the object's set of scaleables and
	 * autorange settings) or explicitly (set via
	 * <code>Scale::setActualMinimumValue()</code>).
	 */
	protected float actualMinimumValue;  /* The lowest value represented by this axis' scale */

	/**
	 * The brushes used to map values along the scale. Depending on what the scale
	 * represents, a mapping might range from black to white, or perhaps from blue
	 * to green to yellow to red.
	 */
	private List<Brush> brushes;

	/**
	 * A cache of brushes evenly interpolated between the first and the last
	 * of the brushes. Scaled values are looked up by indexing into it:
	 *   index = Math.floor(clamp(scaledValue, 0, 1)*(length-1));
	 * When brushes is null or empty, this array is null.
	 */
	private Brush[] interpolatedBrushes = null;
	
	/**
	 * The Scaleables this scale is attached to. The data in these Scaleables
	 * are used when a range for the scale is automatically computed.
	 */
	protected List<IScaleable> scaleables = new ArrayList<IScaleable>();
	
	/**
	 * The set of observers that receive update messages from this scale.
	 */
	protected List<IScale.Observer> observers = new ArrayList<IScale.Observer>();

	protected static final String actualMinimumValuePropertyName = "actualMinimumValue";
	protected static final String actualMaximumValuePropertyName = "actualMaximumValue";
	protected static final String brushesPropertyName = "brushes";
	
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	/* Observable boilerplate */
	
	public void addPropertyChangeListener(PropertyChangeListener l)
	{
		this.propertyChangeSupport.addPropertyChangeListener(l);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener l)
	{
		this.propertyChangeSupport.addPropertyChangeListener(propertyName, l);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener l)
	{
		this.propertyChangeSupport.removePropertyChangeListener(l);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener l)
	{
		this.propertyChangeSupport.removePropertyChangeListener(propertyName, l);
	}
	
	/* Auto range methods */

	public void invalidateAutoRange()
	{
		autoRangeValid = false;
	}
	
	public boolean autoRangeValid()
	{
		return this.autoRangeValid;
	}

	/* Scaleable methods */
	
	public void addScaleable(IScaleable scaleable)
	{
		// Duplicates are ignored; adding or removing a scaleable only marks the auto range invalid
		// and does not recompute it.
		if (!scaleables.contains(scaleable)) {
			scaleables.add(scaleable);
			invalidateAutoRange();
		}
	}

	public void removeScaleable(IScaleable scaleable)
	{
		if (scaleables.contains(scaleable)) {
			scaleables.remove(scaleable);
			invalidateAutoRange();
		}
	}
	
	/**
	 * Returns a list of scaleables this scale visualizes, as a concrete
	 * instance of a list interface.
	 * @return
	 */
	protected List<IScaleable> scaleables()
	{
		return scaleables;
	}

	/* Observer methods */
	
	public void addObserver(IScale.Observer o)
	{
		// An observer is added at most once, so it gets each update only once.
		if (!observers.contains(o)) {
			observers.add(o);
		}
	}
	
	public void removeObserver(IScale.Observer o)
	{
		if (observers.contains(o)) {
			observers.remove(o);
		}
	}

	protected void notifyObservers(Object userData)
	{
		// Observers are notified in the order in which they were added.
		for (IScale.Observer o : observers) {
			o.update(this, userData);
		}
	}

	protected void setActualMinimumValue(float value)
	{
		// A value equal to the current one fires no property event; an update with NaN always
		// fires, since NaN never equals itself.
		if (value != actualMinimumValue) {
			Float oldValue = actualMinimumValue;
			actualMinimumValue = value;
			this.onPropertyUpdate(actualMinimumValuePropertyName, oldValue, value);
		}
	}

	public float actualMinimumValue()
	{
		return actualMinimumValue;
	}

	
	protected void setActualMaximumValue(float value)
	{
		if (value != actualMaximumValue) {
			Float oldValue = actualMaximumValue;
			actualMaximumValue = value;
			this.onPropertyUpdate(actualMaximumValuePropertyName, oldValue, value);
		}
	}
	
	public float actualMaximumValue()
	{
		return actualMaximumValue;
	}

	public List<Brush> getBrushes()
	{
		return this.brushes;
	}

	public void setBrushes(List<Brush> value)
	{
		// Reference comparison means that passing back the same list after changing it fires no
		// update, so the interpolation cache is not reset.
		if (this.brushes != value) {
			List<Brush> oldValue = this.brushes;
			this.brushes = value;
			this.onPropertyUpdate(brushesPropertyName, oldValue, value);
		}
	}

	public Brush brush(float scaledValue)
	{
		Brush brush;
		
		// Without brushes, or for a NaN scaled value, the result is null.
		if ((interpolatedBrushes != null) && (interpolatedBrushes.length > 0) && !Double.isNaN(scaledValue)) {
			// The scaled value is clamped and quantized to one of the cache slots: with 256 slots,
			// 0.5 maps to index 127.
			int index = (int)Math.floor(MathUtil.clamp(scaledValue, 0.0f, 1.0f)*(interpolatedBrushes.length-1));
			if ((brush = interpolatedBrushes[index]) == null) {
				float factor;
				// The top slot, or a single brush, always uses the last brush, so base+1 below
				// stays within the list.
				if (index == (interpolatedBrushes.length-1) || this.brushes.size() == 1) {
					brush = this.brushes.get(this.brushes.size()-1);
				}
				else {
					// The clamped value is placed between adjacent brushes: with 3 brushes and a
					// value of 0.75, base is 1 and the factor is 0.5.
					int base = (int)(Math.floor(MathUtil.clamp(scaledValue, 0.0f, 1.0f)*(this.brushes.size()-1)));
					factor = MathUtil.clamp(scaledValue, 0.0f, 1.0f)*(this.brushes.size()-1)-base;
					
					brush = Brush.fromAHSVInterpolation(this.brushes.get(base), this.brushes.get(base+1), factor);
				}
				// The first value that reaches a slot decides its colour, and later values in the
				// same slot reuse it.
				interpolatedBrushes[index] = brush;
			}
		}
		else {
			brush = null;
		}
		
		return brush;
	}
	
	/* Specializations of this must ensure their superclass' implementation is also called. */
	protected void onPropertyUpdate(String propertyName, Object oldValue, Object newValue)
	{
		// Listeners are notified before the brush cache is updated.
		this.propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
		
		if (propertyName == brushesPropertyName) {
			if ((this.brushes == null) || (this.brushes.size() == 0)) {
				interpolatedBrushes = null;
			}
			else {
				// A new cache is made when the brushes change, so no slot keeps an old colour.
				interpolatedBrushes = new Brush[256];
			}
		}
	}
}
