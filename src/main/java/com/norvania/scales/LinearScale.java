package com.norvania.scales;

import com.norvania.math.MathUtil;

public class LinearScale extends Scale {
	
	private Float minimumValue = Float.NaN;
	private Float maximumValue = Float.NaN;

	protected static final String minimumValuePropertyName = "minimumValue";
	protected static final String maximumValuePropertyName = "maximumValue";
	
	/**
	 * Returns a value less than or equal to every value contained in the set
	 * of numbers handled by this scale. This value may have been set by the 
	 * user.
	 * @return
	 */
	public float getMinimumValue()
	{
		return minimumValue.floatValue();
	}

	/**
	 * Sets a value less than or equal to every value contained in the set
	 * of numbers handled by this scale.
	 * @param value
	 */
	public void setMinimumValue(float value)
	{
		if (minimumValue.floatValue() != value) {
			Float oldValue = minimumValue;
			minimumValue = value;
			this.onPropertyUpdate("minimumValue", oldValue, value);
		}
	}

	/**
	 * Returns a value greater than or equal to every value contained in the set
	 * of numbers handled by this scale. This value may have been set by the 
	 * user.
	 * @return
	 */
	public float getMaximumValue()
	{
		return maximumValue.floatValue();
	}

	/**
	 * Sets a value greater than or equal to every value contained in the set
	 * of numbers handled by this scale.
	 * @param value
	 */
	public void setMaximumValue(float value)
	{
		if (maximumValue.floatValue() != value) {
			Float oldValue = maximumValue;
			maximumValue = value;
			this.onPropertyUpdate("maximumValue", oldValue, value);
		}
	}

	/**
	 * Converts a scaleable's "natural" magnitude into a standard
	 * representation used to render the scale.
	 */
	public float scaledValue(float unscaledValue)
	{
		// Maps actualMinimumValue to 0 and actualMaximumValue to 1; if both are equal, this
		// divides by zero.
		return (unscaledValue-this.actualMinimumValue)/(this.actualMaximumValue-this.actualMinimumValue);
	}
	
	public float unscaledValue(float scaledValue)
	{
		// Inverse of scaledValue: linear interpolation between the actual extremes.
		return this.actualMinimumValue*(1-scaledValue)+this.actualMaximumValue*scaledValue;
	}
	
	public boolean doAutoRange()
	{
		boolean changed = false;
		this.autoRangeValid = true;
		float autoMinimum, autoMaximum, minimum = this.getMinimumValue(), maximum = this.getMaximumValue();
		
		// The data is scanned only when at least one bound is unset; if both are set, they are
		// used as they are.
		if (Float.isNaN(minimum) || Float.isNaN(maximum)) {

			/* Obtain the extremes of the data */
			autoMinimum = Float.NaN;
			autoMaximum = Float.NaN;
			
			// Scaleables that return null give no range and are skipped; if all are skipped, both
			// extremes stay NaN.
			for (IScaleable scaleable : this.scaleables) {
				float[] scaleableBounds = scaleable.range(this);
				if (scaleableBounds != null) {
					if (Float.isNaN(autoMinimum)) {
						autoMinimum = scaleableBounds[0];
					}
					else {
						autoMinimum = Math.min(autoMinimum, scaleableBounds[0]);
					}
					if (Float.isNaN(autoMaximum)) {
						autoMaximum = scaleableBounds[1];
					}
					else {
						autoMaximum = Math.max(autoMaximum, scaleableBounds[1]);
					}
				}
			}
			
			// A zero-width data range is widened to one unit centred on the value, so that niceNum
			// and the later divisions get a nonzero span; 5 becomes 4.5 to 5.5.
			if (autoMaximum == autoMinimum) {
				autoMaximum = autoMinimum+0.5f;
				autoMinimum = autoMaximum-1.0f;
			}

			/* Now distribute the extremes of the data through the set values */
			if (!Float.isNaN(minimum)) {
				// Only the minimum is set, so the maximum is placed a nice distance above it, wide
				// enough to reach the data maximum.
				maximum = minimum+MathUtil.niceNum(autoMaximum-minimum, false);
			}
			else if (!Float.isNaN(maximum)) {
				minimum = maximum-MathUtil.niceNum(maximum-autoMinimum, false);
			}
			else {
				// The step is a nice tenth of the nice span, and both ends are snapped outward to
				// multiples of it; for example, with data from 3 to 97 and a step of 10, the range
				// becomes 0 to 100.
				float spread = MathUtil.niceNum(MathUtil.niceNum(autoMaximum-autoMinimum, false)/10.0f, true);
				minimum = (float)Math.floor(autoMinimum/spread)*spread;
				maximum = (float)Math.ceil(autoMaximum/spread)*spread;
			}
		}
		
		// A bound set by the user becomes its actual value as it is; an unset one takes the
		// computed value.
		if (minimum != actualMinimumValue() || maximum != actualMaximumValue()) {
			
			setActualMinimumValue(minimum);
			setActualMaximumValue(maximum);
			this.notifyObservers(null);
			changed = true;
		}
		return changed;
	}

	@Override
	protected void onPropertyUpdate(String propertyName, Object oldValue, Object newValue)
	{
		super.onPropertyUpdate(propertyName, oldValue, newValue);
		
		// Identity comparison works because callers pass these same constants.
		if ((propertyName == minimumValuePropertyName) || (propertyName == maximumValuePropertyName)) {
			this.doAutoRange();
		}
	}
	
}
