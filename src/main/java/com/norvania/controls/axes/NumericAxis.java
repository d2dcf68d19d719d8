/*
 * Maps values on a numeric chart axis to and from a 0..1 position, picks the axis range from its
 * scaleables and lays out tick marks. NumericAxis holds the user bounds, the scale type and a
 * label formatter, and hands the mapping, auto-range and frame layout to a ScaleStrategy inner
 * object. Replacing the scale type swaps that strategy in onPropertyUpdate and reruns auto-range.
 * The inner strategies read and write the axis's actual minimum and maximum and its cached
 * logarithms directly, so they share that state with the outer instance.
 */
package com.norvania.controls.axes;

import android.graphics.RectF;
import android.util.FloatMath;

import com.norvania.controls.Axis;
import com.norvania.controls.DataChart;
import com.norvania.math.MathUtil;
import com.norvania.scales.IScaleable;

import java.text.NumberFormat;

/**
 * Numeric axis whose mapping, auto range and tick layout are delegated to a ScaleStrategy picked
 * by the scale type.
 */
public abstract class NumericAxis extends Axis {
	
	protected static final String scaleTypePropertyName = "scaleType";
	protected static final String minimumValuePropertyName = "minimumValue";
	protected static final String maximumValuePropertyName = "maximumValue";
	public static final String labelFormatterPropertyName = "labelFormatter";
	
	private LabelFormatter labelFormatter = null;
	public void setLabelFormatter(LabelFormatter value) {
		if (labelFormatter != value) {
			LabelFormatter oldValue = labelFormatter;
			labelFormatter = value;
			onPropertyUpdate(labelFormatterPropertyName, oldValue, value);
		}
	}
	public LabelFormatter getLabelFormatter() {
		return labelFormatter;
	}
	
	/**
	 * Only read to pick a strategy; the strategy in scaleStrategy is what governs mapping and
	 * layout.
	 */
	private ScaleType scaleType = ScaleType.LINEAR;
	public void setScaleType(ScaleType value) {
		if (scaleType != value) {
			ScaleType oldValue = scaleType;
			scaleType = value;
			onPropertyUpdate(scaleTypePropertyName, oldValue, value);
		}
	}
	public ScaleType getScaleType() { return scaleType; }
	
	/**
	 * NaN means this bound is automatic; any other value pins the bound and auto-range leaves it
	 * as given.
	 */
	private Float minimumValue = Float.NaN;
	
	public void setMinimumValue(float value) {
		if (minimumValue != value) {
			Float oldValue = minimumValue;
			minimumValue = value;
			onPropertyUpdate(minimumValuePropertyName, oldValue, value);
		}
	}
	
	public float getMinimumValue() { return minimumValue; }

	private Float maximumValue = Float.NaN;

	public void setMaximumValue(float value) {
		if (maximumValue != value) {
			Float oldValue = maximumValue;
			maximumValue = value;
			onPropertyUpdate(maximumValuePropertyName, oldValue, value);
		}
	}
	
	public float getMaximumValue() { return maximumValue; }

	
	/**
	 * Starts as linear to match the default scaleType, so no property update is needed before
	 * first use.
	 */
	protected ScaleStrategy scaleStrategy = new LinearScaleStrategy();
	
	@Override
	public boolean doAutoRange() {
		return scaleStrategy.doAutoRange(this);
	}
	
	@Override
	public float scaledValue(float unscaledValue) {
		return scaleStrategy.scaledValue(unscaledValue);
	}
	
	@Override
	public float unscaledValue(float scaledValue) {
		return scaleStrategy.unscaledValue(scaledValue);
	}
	
	@Override
	public void onPropertyUpdate(String propertyName, Object oldValue, Object newValue) {
		super.onPropertyUpdate(propertyName, oldValue, newValue);
		// A new strategy starts with no range of its own; auto-range runs at once, and if the
		// actual bounds did not move, a redraw and notification are still sent because the mapping
		// itself changed.
		if (propertyName == scaleTypePropertyName) {
			switch (getScaleType()) {
				case LINEAR: {
					scaleStrategy = new LinearScaleStrategy();
					break;
				}
				case LOGARITHMIC: {
					scaleStrategy = new LogarithmicScaleStrategy();
					break;
				}
				case EXPONENTIAL: {
					scaleStrategy = new ExponentialScaleStrategy();
					break;
				}
				case PRICE: {
					scaleStrategy = new PriceScaleStrategy();
					break;
				}
				default: {
					throw new IllegalArgumentException();
				}
			}
			if (!doAutoRange()) {
				requestRedraw(true);
				notifyObservers(null);
			}
		}
		// A changed user bound can move the actual bounds, so auto-range recomputes them here.
		if (propertyName == minimumValuePropertyName || propertyName == maximumValuePropertyName) {
			doAutoRange();
		}
		// The logarithmic strategy reads these cached logs instead of taking a log per value, so
		// they must be refreshed whenever an actual bound changes.
		if (propertyName == "actualMinimumValue") {
			logActualMinimumValue = (float)Math.log(actualMinimumValue);
		}
		if (propertyName == "actualMaximumValue") {
			logActualMaximumValue = (float)Math.log(actualMaximumValue);
		}
	}
	
	/**
	 * Each strategy is also the default label formatter for its scale, since it knows the
	 * precision its ticks need.
	 */
	protected interface ScaleStrategy extends LabelFormatter {
		boolean doAutoRange(NumericAxis numericAxis);
		float scaledValue(float unscaledValue);
		float unscaledValue(float scaledValue);
		void prepareFrame(AxisFrame frame, float leadPosition, float trailPosition);
	}

	private float logActualMinimumValue = Float.NaN;
	private float logActualMaximumValue = Float.NaN;

	private class LinearScaleStrategy implements ScaleStrategy {
   		/**
   		 * The format's fraction digits are reset only when the precision differs from the last
   		 * call, so repeated labels at one precision reuse the same settings.
   		 */
   		public String format(NumericAxis numericAxis, float value, int precision) {
			if (precision != numberFormatPrecision) {
				numberFormat.setMinimumFractionDigits(precision);
				numberFormat.setMaximumFractionDigits(precision);
				numberFormatPrecision = precision;
			}
			return numberFormat.format(value);
		}

   		private int numberFormatPrecision = -1;
		private NumberFormat numberFormat = NumberFormat.getNumberInstance();
		
		@Override
		public float scaledValue(float unscaledValue) {
			// For actual bounds 0 and 200, a value of 50 maps to 0.25; unscaledValue below turns
			// 0.25 back into 50.
			return (unscaledValue - actualMinimumValue) / (actualMaximumValue - actualMinimumValue);
		}
		
		@Override
		public float unscaledValue(float scaledValue) {
			return actualMinimumValue * (1f - scaledValue) + actualMaximumValue * scaledValue;
		}

		@Override
		public boolean doAutoRange(NumericAxis numericAxis) {
			
			boolean changed = false;
			
			// first, we consume the auto range pending
			autoRangeValid = true;
			
			final float round = 10f;
			
			float minValue = NumericAxis.this.getMinimumValue();
			float maxValue = NumericAxis.this.getMaximumValue();

			if (Float.isNaN(minValue) || Float.isNaN(maxValue)) {
			
				float autoRangeMin = Float.NaN;
				float autoRangeMax = Float.NaN;
				// The union of all non-null scaleable ranges is taken; the first range seeds each
				// NaN bound.
				for (IScaleable scaleable : scaleables) {
					float[] range = scaleable.range(numericAxis);
					if (range != null) {
						if (Float.isNaN(autoRangeMin)) {
							autoRangeMin = range[0];
						} else {
							autoRangeMin = Math.min(autoRangeMin, range[0]);
						}
						if (Float.isNaN(autoRangeMax)) {
							autoRangeMax = range[1];
						} else {
							autoRangeMax = Math.max(autoRangeMax, range[1]);
						}
					}
				}
				// A flat range is widened to width 1 around its value, so a single value of 3
				// gives 2.5 to 3.5 and the scale never divides by zero.
				if (autoRangeMax == autoRangeMin) {
					autoRangeMax = autoRangeMin + 0.5f;
					autoRangeMin = autoRangeMax - 1f;
				}

				// With only the minimum pinned, the step comes from the span between that minimum
				// and the data maximum, and only the maximum is rounded up to a multiple of it;
				// for a step of 5 and a data maximum of 47 the bound becomes 50.
				if (!Float.isNaN(minValue)) {
					float actualRange = MathUtil.niceNum(autoRangeMax - minValue, false);
					float d = MathUtil.niceNum(actualRange / round, true);
					maxValue = FloatMath.ceil(autoRangeMax / d) * d;
				} else if (!Float.isNaN(maxValue)) {
					float actualRange = MathUtil.niceNum(maxValue - autoRangeMin, false);
					float d = MathUtil.niceNum(actualRange / round, true);
					minValue = FloatMath.floor(autoRangeMin / d) * d;
				} else {
					float actualRange = MathUtil.niceNum(autoRangeMax - autoRangeMin, false);
					float d = MathUtil.niceNum(actualRange / round, true);
					minValue = FloatMath.floor(autoRangeMin / d) * d;
					maxValue = FloatMath.ceil(autoRangeMax / d) * d;
				}

			}
			
			// Bounds are written, redrawn and announced only when they differ from the current
			// actual bounds, and the return value reports that change.
			if (minValue != actualMinimumValue() || maxValue != actualMaximumValue()) {
				setActualMinimumValue(minValue);
				setActualMaximumValue(maxValue);
				requestRedraw(true);
				notifyObservers(null);
				changed = true;
			}
			
			return changed;
		}
		
		@Override
		public void prepareFrame(AxisFrame frame, float leadPosition, float trailPosition) {
			DataChart dataChart = dataChart();
			RectF viewportRect = dataChart != null ? dataChart.plotAreaRect() : null;
			RectF windowRect = dataChart != null ? dataChart.getWindowRect() : null;
			float res = dataChart.getResolution();
			// The lead and trail pixel positions are turned back into data values, so ticks cover
			// only the visible window.
			float x0 = unscaledPosition(leadPosition, windowRect, viewportRect);
			float x1 = unscaledPosition(trailPosition, windowRect, viewportRect);
			// Aims for about ten major ticks across the visible span.
			float majorSep = MathUtil.niceNum(MathUtil.niceNum(x1 - x0, false) / 10f, true); 
			// Tick indices count from the multiple of majorSep at or below the actual minimum. For
			// actual minimum 0, span 23 to 87 and step 10, majorFirst is 2, majorLast is 9 + 1 - 2
			// = 8, and the frame gets 2 to 10.
			int majorFirst = (int)FloatMath.floor(x0 / majorSep) - (int)FloatMath.floor(actualMinimumValue() / majorSep);
			int majorLast = (int)FloatMath.ceil(x1 / majorSep) + 1 - (int)FloatMath.floor(x0 / majorSep);
			// Fraction digits follow the step size: a step of 0.05 gives 2 digits, while a step of
			// 20 gives -1, which is clamped to 0.
			int majorPrecision = Math.max(-(int)Math.floor(Math.log10(majorSep)), 0);
			int minorDivisor = 0;
			float p0 = scaledPosition(actualMinimumValue(), windowRect, viewportRect);
			float pSep = scaledPosition(actualMinimumValue() + majorSep, windowRect, viewportRect);
			// Pixel length of one major step, measured at the actual minimum.
			float pDiff = p0 - pSep;
			// The largest divisor is chosen whose minor gap still exceeds four times the chart
			// resolution; if none fits, minorDivisor stays 0.
			if (pDiff / 10f > 4f * res) {
				minorDivisor = 10;
			} else if (pDiff / 5f > 4f * res) {
				minorDivisor = 5;
			} else if (pDiff / 4f > 4f * res) {
				minorDivisor = 2;
			} else if (pDiff / 2f > 4f * res) {
				minorDivisor = 2;
			}
			frame.majorFirst = majorFirst;
			frame.majorLast = majorFirst + majorLast;
			frame.majorSep = majorSep;
			frame.majorPrecision = majorPrecision;
			frame.minorDivisor = minorDivisor;
		}
}
	
	private class LogarithmicScaleStrategy implements ScaleStrategy {
   		public String format(NumericAxis numericAxis, float value, int precision) {
			if (precision != numberFormatPrecision) {
				numberFormat.setMinimumFractionDigits(precision);
				numberFormat.setMaximumFractionDigits(precision);
				numberFormatPrecision = precision;
			}
			return numberFormat.format(value);
		}

   		private int numberFormatPrecision = -1;
		private NumberFormat numberFormat = NumberFormat.getNumberInstance();
		
		@Override
		public float scaledValue(float unscaledValue) {
			// Uses the logs cached on the outer axis, so the mapping is linear in log space
			// between the actual bounds.
			return (float)((Math.log(unscaledValue) - logActualMinimumValue) / (logActualMaximumValue - logActualMinimumValue));
		}
		
		@Override
		public float unscaledValue(float scaledValue) {
			return (float)Math.exp((logActualMaximumValue - logActualMinimumValue) * scaledValue + logActualMinimumValue);
		}

		@Override
		public boolean doAutoRange(NumericAxis numericAxis) {
			
			boolean changed = false;
			
			// first, we consume the auto range pending
			autoRangeValid = true;
			
			float minValue = NumericAxis.this.getMinimumValue();
			float maxValue = NumericAxis.this.getMaximumValue();

			if (Float.isNaN(minValue) || Float.isNaN(maxValue)) {
			
				float autoRangeMin = Float.NaN;
				float autoRangeMax = Float.NaN;
				for (IScaleable scaleable : scaleables) {
					float[] range = scaleable.range(numericAxis);
					if (range != null) {
						if (Float.isNaN(autoRangeMin)) {
							autoRangeMin = range[0];
						} else {
							autoRangeMin = Math.min(autoRangeMin, range[0]);
						}
						if (Float.isNaN(autoRangeMax)) {
							autoRangeMax = range[1];
						} else {
							autoRangeMax = Math.max(autoRangeMax, range[1]);
						}
					}
				}

				// Automatic bounds snap outward to whole decades: a data minimum of 37 gives 10
				// and a data maximum of 420 gives 1000.
				if (Float.isNaN(minValue)) {
					minValue = (float)Math.pow(10f, Math.floor(Math.log10(autoRangeMin)));
				}
				if (Float.isNaN(maxValue)) {
					maxValue = (float)Math.pow(10f, Math.ceil(Math.log10(autoRangeMax)));
				}

			}
			
			if (minValue != actualMinimumValue() || maxValue != actualMaximumValue()) {
				// A fixed bound is written as it is; an automatic one takes the computed value.
				setActualMinimumValue(minValue);
				setActualMaximumValue(maxValue);
				requestRedraw(true);
				notifyObservers(null);
				changed = true;
			}
			
			return changed;
		}
		
		@Override
		public void prepareFrame(AxisFrame axisFrame, float leadPosition, float trailPosition) {
			DataChart dataChart = dataChart();
			RectF viewportRect = dataChart != null ? dataChart.plotAreaRect() : null;
			RectF windowRect = dataChart != null ? dataChart.getWindowRect() : null;
			dataChart.getResolution();
			float x0 = unscaledPosition(leadPosition, windowRect, viewportRect);
			float x1 = unscaledPosition(trailPosition, windowRect, viewportRect);
			// Majors are decade exponents, so a window from 37 to 420 gives majorFirst 1 and
			// majorLast 3, with a fixed majorSep of 1 set below.
			int majorFirst = (int)Math.floor(Math.log10(x0));
			int majorLast = (int)Math.ceil(Math.log10(x1));
			
			int minorDivisor = 1;
			
			// Pixel length covered by all decades from majorFirst to majorLast.
			float p0 = Math.abs(
				scaledPosition((float)Math.pow(10f, majorLast), windowRect, viewportRect) -
				scaledPosition((float)Math.pow(10f, majorFirst), windowRect, viewportRect)
			);
			float targetSep = 40f;
			// The divisor grows while the spacing exceeds targetSep, then steps back one, ending
			// at the last value where the spacing was still above the target. The spacing is the
			// narrowest gap, the one below the next decade.
			float minorSep = (float)(1.0 - Math.log10(10.0 - 9.0 / minorDivisor)) * p0;
			while (minorSep > targetSep) {
				minorDivisor++;
				minorSep = (float)(1.0 - Math.log10(10.0 - 9.0 / minorDivisor)) * p0;
			}
			minorDivisor--;
			
			axisFrame.majorSep = 1f;
			axisFrame.majorFirst = majorFirst;
			axisFrame.majorLast = majorLast;
			axisFrame.minorDivisor = minorDivisor;
		}
	}

	private class ExponentialScaleStrategy implements ScaleStrategy {
		public String format(NumericAxis numericAxis, float value, int precision) {
			if (precision != numberFormatPrecision) {
				numberFormat.setMinimumFractionDigits(precision);
				numberFormat.setMaximumFractionDigits(precision);
				numberFormatPrecision = precision;
			}
			return numberFormat.format(value);
		}

		private int numberFormatPrecision = -1;
		private NumberFormat numberFormat = NumberFormat.getNumberInstance();
		
		@Override
		public boolean doAutoRange(NumericAxis numericAxis) {
			return false;
		}
		
		@Override
		public float scaledValue(float unscaledValue) {
			return 0;
		}
		
		@Override
		public float unscaledValue(float scaledValue) {
			return 0;
		}

		@Override
		public void prepareFrame(AxisFrame axisFrame, float leadPosition, float trailPosition) {
		}

	}

	/**
	 * Reuses the linear mapping and auto-range but formats labels as whole numbers with binary
	 * fractions and keeps major steps on powers of two below 1.
	 */
	private class PriceScaleStrategy extends LinearScaleStrategy {
   		public String format(NumericAxis numericAxis, float value, int precision) {
			float iPart = FloatMath.floor(value);
			String string;
			// A non-negative precision shows only the whole part; the fractional part is dropped,
			// not rounded.
			if (precision >= 0) {
				
				string = Integer.toString((int)iPart);
				
			} else {
				// A negative precision p means steps of 2 to the p, so the denominator is 2 to the
				// -p. For precision -3 and value 12.375, the denominator is 8 and the numerator is
				// 0.375 times 8, which is 3.
				int numerator = (int)((value - iPart) * (1 / Math.pow(2d, precision)));
				int denominator = (int)(1 / Math.pow(2d, precision));
				// A zero numerator shows the whole part alone, with no fraction after it.
				if (numerator == 0) {
					string = Integer.toString((int)iPart);
				} else {
					
					// indexed by denominator, then numerator
					final char[][] tab = new char[][] {
				        new char[]{
				        },
				        new char[]{ // 1
				        },
				        new char[]{ // 2
				        	(char)0,
				        	(char)0x00bd,	
				        },
				        new char[]{
				        },
				        new char[]{ // 4
				            (char)0,
				            (char)0x00bc,
				            (char)0x00bd,
				            (char)0x00be,
				        },
				        new char[]{},
				        new char[]{},
				        new char[]{},
				        new char[]{ // 8
				            (char)0,
				            (char)0x215b,
				            (char)0x00bc,
				            (char)0x215c,
				            (char)0x00bd,
				            (char)0x215d,
				            (char)0x00be,
				            (char)0x215e,
				        },
				    };
					
					// Denominators up to 8 take a single character from the table at row
					// denominator and column numerator; larger ones are written as text, so value
					// 12.3125 at precision -4 gives 12 5/16.
					if (denominator <= 8) {
				    	string = Integer.toString((int)iPart) + " " + tab[denominator][numerator];
					} else {
				    	string = Integer.toString((int)iPart) + " " + Integer.toString(numerator) + "/" + Integer.toString(denominator);
					}
					
				}
			}
			return string;
		}

		@Override
		public void prepareFrame(AxisFrame frame, float leadPosition, float trailPosition) {
			DataChart dataChart = dataChart();
			RectF viewportRect = dataChart != null ? dataChart.plotAreaRect() : null;
			RectF windowRect = dataChart != null ? dataChart.getWindowRect() : null;
			dataChart.getResolution();
			float x0 = unscaledPosition(leadPosition, windowRect, viewportRect);
			float x1 = unscaledPosition(trailPosition, windowRect, viewportRect);
			float majorSep = MathUtil.niceNum(MathUtil.niceNum(x1 - x0, false) / 10f, true); 
			int majorPrecision = 0;
			// Steps below 1 are forced down to a power of two, and the exponent becomes the
			// precision passed to format. If log2 of a 0.2 step floors to -3, the step becomes
			// 0.125 and labels show eighths.
			if (majorSep < 1) {
				majorPrecision = (int)Math.floor(MathUtil.log2(majorSep));
				majorSep = (float)Math.pow(2d, majorPrecision);
			}
			// Indices are counted from the multiple of the step at or below the actual minimum, as
			// in the linear layout.
			int majorFirst = (int)Math.floor(x0 / majorSep) - (int)Math.floor(actualMinimumValue() / majorSep);
			int majorLast =  (int)Math.ceil(x1 / majorSep) + 1 - (int)Math.floor(x0 / majorSep);
			// No minor ticks are laid out on this scale.
			int minorDivisor = 0;
			frame.majorFirst = majorFirst;
			frame.majorLast = majorFirst + majorLast;
			frame.majorSep = majorSep;
			frame.majorPrecision = majorPrecision;
			frame.minorDivisor = minorDivisor;
		}

	}

	/**
	 * A formatter set on the axis receives the precision chosen by the strategy's frame layout,
	 * which is negative for binary fractions on the price scale.
	 */
	public static interface LabelFormatter {
		public String format(NumericAxis numericAxis, float value, int precision);
	}

}
