package com.norvania.scales;

public class LogarithmicScale extends Scale {
	
	private Float minimumValue = Float.NaN;
	private Float maximumValue = Float.NaN;

	private double logActualMinimumValue = Double.NaN;
	private double logActualMaximumValue = Double.NaN;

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
	 * Sets a positive value less than or equal to every value contained in
	 * the set of numbers handled by this scale.
	 * @param value
	 */
	public void setMinimumValue(float value)
	{
		// A logarithm needs positive, finite bounds, so anything else is rejected before it is
		// stored.
		if ((value <= 0.0f) || Float.isNaN(value) || Float.isInfinite(value)) {
			throw new IllegalArgumentException();
		}
		if (minimumValue.floatValue() != value) {
			Float oldValue = minimumValue;
			minimumValue = value;
			this.onPropertyUpdate(minimumValuePropertyName, oldValue, value);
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
	 * Sets a positive value greater than or equal to every value contained in
	 * the set of numbers handled by this scale.
	 * @param value
	 */
	public void setMaximumValue(float value)
	{
		if ((value <= 0.0f) || Float.isNaN(value) || Float.isInfinite(value)) {
			throw new IllegalArgumentException();
		}
		if (maximumValue.floatValue() != value) {
			Float oldValue = maximumValue;
			maximumValue = value;
			this.onPropertyUpdate(maximumValuePropertyName, oldValue, value);
		}
	}

	/**
	 * Converts a scaleable's "natural" magnitude into a standard
	 * representation used to render the scale.
	 */
	public float scaledValue(float unscaledValue)
	{
		// The bounds are compared in log10 space: for a range of 1 to 1000, the value 10 maps to
		// 1/3.
		return (float)((Math.log10(unscaledValue)-logActualMinimumValue)/(logActualMaximumValue-logActualMinimumValue));
	}
	
	public float unscaledValue(float scaledValue)
	{
		// The inverse of scaledValue: it interpolates the exponent, then raises 10 to it.
		return (float)Math.pow(10.0, scaledValue*(logActualMaximumValue-logActualMinimumValue)+logActualMinimumValue);
	}
	
	public boolean doAutoRange()
	{
		boolean changed = false;
		float autoMinimum, autoMaximum, minimum = this.getMinimumValue(), maximum = this.getMaximumValue();
		this.autoRangeValid = true;
		
		if (Float.isNaN(minimum) || Float.isNaN(maximum)) {

			/* Obtain the extremes of the data */
			autoMinimum = Float.NaN;
			autoMaximum = Float.NaN;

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

			/*
			 * Now distribute the extremes of the data through the set values,
			 * extending the range to a power of 10.
			 */
			if (!Float.isNaN(minimum)) {
				// Only the minimum is set, so the maximum lies a power of ten above it that is at
				// least as large as the gap to the data maximum: minimum 2 and data maximum 50
				// give 2+100 = 102.
				maximum = minimum+(float)Math.pow(10.0, Math.ceil(Math.log10(autoMaximum-minimum)));
			}
			else if (!Float.isNaN(maximum)) {
				// Only the maximum is set, so the minimum lies a power of ten below it that is at least
				// as far as the data minimum: maximum 50 and data minimum 3 give 50/100 = 0.5.
				minimum = maximum/(float)Math.pow(10.0, Math.ceil(Math.log10(maximum/autoMinimum)));
			}
			else {
				// Each end of the data range is pushed outward to a power of ten: data from 3 to
				// 470 gives 1 to 1000.
				minimum = (float)Math.pow(10.0, Math.floor(Math.log10(autoMinimum)));
				maximum = (float)Math.pow(10.0, Math.ceil(Math.log10(autoMaximum)));
			}
		}
		
		// A bound set by the user becomes its actual value, an unset one takes the computed value;
		// changing an actual bound goes through onPropertyUpdate, which refreshes the cached
		// logarithm.
		if (minimum != this.actualMinimumValue() || maximum != this.actualMaximumValue()) {
			this.setActualMinimumValue(minimum);
			this.setActualMaximumValue(maximum);
			this.notifyObservers(null);
			changed = true;
		}
		
		return changed;
	}

	@Override
	protected void onPropertyUpdate(String propertyName, Object oldValue, Object newValue)
	{
		super.onPropertyUpdate(propertyName, oldValue, newValue);
		
		// Setting a user bound triggers a new auto range.
		if ((propertyName == minimumValuePropertyName) || (propertyName == maximumValuePropertyName)) {
			this.doAutoRange();
		}
		// The cached logarithms must follow every change of the actual bounds, or scaledValue and
		// unscaledValue would use stale values.
		if (propertyName == actualMinimumValuePropertyName) {
			this.logActualMinimumValue = Math.log10(actualMinimumValue());
		}
		if (propertyName == actualMaximumValuePropertyName) {
			this.logActualMaximumValue = Math.log10(actualMaximumValue());			
		}
		
	}
};
