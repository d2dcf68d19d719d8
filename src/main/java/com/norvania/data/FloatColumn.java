package com.norvania.data;

import com.norvania.math.LinearRegression;

import java.util.ArrayList;
import java.util.List;

/**
 * Extension for UniformDataSource that represents a float column.
 */
public class FloatColumn extends DataColumn<Float>
{
	// Whether the column keeps its own converted copy of the values.
	private boolean localValues = false;

	/**
	 * Constructor.
	 * 
	 * @param uniformDataSource The owning data source.
	 * @param propertyName The data source column/property name.
	 */
	public FloatColumn(UniformDataSource uniformDataSource, String propertyName)
	{
		super(uniformDataSource, propertyName);
	}

	/**
	 * Reset the column values.
	 */
	public void reset()
	{
		this.localValues = true;
		if (this.values == null)
			this.values = new DataArray<Float>();
		
		// Ensure the column data has the same length as the data source.
		int count = this.uniformDataSource.size();
		// Drops trailing values until the column is no longer than the source; values already held
		// at shared positions are overwritten below rather than rebuilt.
		while (count < this.size())
			this.values.remove(this.size() - 1);
		this.values.ensureCapacity(count);
		
		// Convert the items source values.
		for (int i = 0; i < Math.min(this.size(), count); i++)
			this.values.set(i, this.Convert(this.uniformDataSource.get(i)));
		// Positions the column did not yet have are appended; after this loop the column length
		// equals the source size.
		for (int i = Math.min(this.size(), count); i < count; i++)
			this.values.add(this.Convert(this.uniformDataSource.get(i)));
		this.values.trimToSize();
		
		// Recalculate the statistical values.
		this.numberCount = -1;
		// NaN marks the aggregates as unknown so the next minimum(), maximum() or sum() call
		// rescans the values; numberCount uses -1 for the same purpose.
		this.minimum = Float.NaN;
		this.maximum = Float.NaN;
		this.sum = Float.NaN;
		
		// Reset the linear fit properties.
		this.linearFit = null;
		this.quadraticFit = null;
		this.cubicFit = null;
		this.quarticFit = null;
		this.quinticFit = null;
		this.logarithmicFit = null;
		this.exponentialFit = null;
		this.powerLawFit = null;
	}
	
	/**
	 * Insert values for the specified range.
	 * 
	 * @param position Position of the inserted range.
	 * @param count Number of inserted items.
	 */
	public void insert(int position, int count)
	{
		// Only a column that owns its values can read new items from the source and splice them
		// in; otherwise the values at the position are assumed to be present already.
		if (this.localValues)
		{
			List<Float> newValues = new ArrayList<Float>(count);
			for (int i = 0; i < count; i++)
			{
				// Items that are missing, null or not a Float become NaN, so they keep their
				// position but are never counted.
				float value = this.Convert(this.uniformDataSource.get(position + i));
				if (!Float.isNaN(value))
				{
					// Unknown (NaN or negative) aggregates are left for lazy recalculation.
					if (this.numberCount >= 0) ++this.numberCount;
					// A known minimum or maximum is extended with the new value instead of being
					// dropped, because an insert can only widen the range.
					if (!Float.isNaN(this.minimum)) this.minimum = Math.min(this.minimum, value);
					if (!Float.isNaN(this.maximum)) this.maximum = Math.max(this.maximum, value);
					if (!Float.isNaN(this.sum)) this.sum = this.sum + value;
				}
				
				// Add the item to the new values.
				newValues.add(value);
			}
			
			// Add the items to the collection.
			this.values.addAll(position, newValues);
		}
		else
		{
			// Recalculate the statistical values.
			for (int i = 0; i < count; i++)
			{
				float value = this.values.get(position + i);
				if (!Float.isNaN(value))
				{
					// Unknown (NaN or negative) aggregates are left for lazy recalculation.
					if (this.numberCount >= 0) ++this.numberCount;
					if (!Float.isNaN(this.minimum)) this.minimum = Math.min(this.minimum, value);
					if (!Float.isNaN(this.maximum)) this.maximum = Math.max(this.maximum, value);
					if (!Float.isNaN(this.sum)) this.sum = this.sum + value;
				}
			}
		}
		
		// Reset the linear fit properties.
		this.linearFit = null;
		this.quadraticFit = null;
		this.cubicFit = null;
		this.quarticFit = null;
		this.quinticFit = null;
		this.logarithmicFit = null;
		this.exponentialFit = null;
		this.powerLawFit = null;
	}
	
	/**
	 * Reset the column values when there is a remove action.
	 * 
	 * @param position Position of the removed range.
	 * @param count Number of removed items.
	 */
	public void remove(int position, int count)
	{
		// Removing a value equal to the cached minimum or maximum cannot tell whether another copy
		// remains, so that bound becomes NaN and is rescanned on demand.
		if (this.localValues)
		{
			for (int i = 0; i < count; i++)
			{
				float value = this.values.get(position + i);
				if (!Float.isNaN(value))
				{
					// numberCount is decremented without a sign check, so an unknown count of -1
					// becomes more negative; any negative value still triggers a recount.
					--this.numberCount;
					if (value == this.minimum) this.minimum = Float.NaN;
					if (value == this.maximum) this.maximum = Float.NaN;
					if (!Float.isNaN(this.sum)) this.sum -= value;
				}
			}

			// Remove the items from the collection.
			this.values.removeRange(position, position + count);
		}
		else
		{
			// Recalculate the calculated values.
			this.numberCount = -1;
			this.minimum = Float.NaN;
			this.maximum = Float.NaN;
			this.sum = Float.NaN;
		}
		
		// Check for zero-length column.
		if (this.values.size() == 0)
		{
			// An empty column has no bounds; NaN here lets minimum() and maximum() return NaN
			// because numberCount() is zero.
			this.minimum = Float.NaN;
			this.maximum = Float.NaN;
		}
		
		// Reset the linear fit properties.
		this.linearFit = null;
		this.quadraticFit = null;
		this.cubicFit = null;
		this.quarticFit = null;
		this.quinticFit = null;
		this.logarithmicFit = null;
		this.exponentialFit = null;
		this.powerLawFit = null;
	}
	
	/**
	 * Update the column values.
	 * 
	 * @param position Position of the updated range.
	 * @param count Number of updated items.
	 */
	public void update(int position, int count)
	{
		// Recalculate the statistical values.
		float minimumOldValue = Float.POSITIVE_INFINITY;
		// The infinities are identities for min and max, so a range with no numeric value leaves
		// them unchanged and cannot win the comparisons below. For example, updating only NaN
		// values leaves minimumNewValue at +Inf.
		float maximumOldValue = Float.NEGATIVE_INFINITY;
		float minimumNewValue = Float.POSITIVE_INFINITY;
		float maximumNewValue = Float.NEGATIVE_INFINITY;
		float sumOfChange = 0;
		// Reading the old value and writing the new one in a single pass gives the net change
		// without a second traversal.
		if (this.localValues)
		{
			for (int i = 0; i < count; i++)
			{
				float oldValue = this.values.get(position + i);
				float value = this.Convert(this.uniformDataSource.get(position + i));
				if (!Float.isNaN(oldValue))
				{
					if (this.numberCount >= 0) --this.numberCount;
					minimumOldValue = Math.min(minimumOldValue, oldValue);
					maximumOldValue = Math.max(maximumOldValue, oldValue);
					sumOfChange -= oldValue;
				}
			
				// Update the item in the collection.
				this.values.set(position + i, value);
				if (!Float.isNaN(value))
				{
					if (this.numberCount >= 0) ++this.numberCount;
					minimumNewValue = Math.min(minimumNewValue, value);
					maximumNewValue = Math.max(maximumNewValue, value);
					sumOfChange += value;
				}
			}
			// A smaller new value becomes the minimum directly. If the old minimum was replaced by
			// a larger value, the true minimum is unknown. For example, with minimum 2 and a value
			// updated from 2 to 5, the minimum becomes NaN and is rescanned.
			if (minimumNewValue < this.minimum) this.minimum = minimumNewValue;
			else if (this.minimum == minimumOldValue) this.minimum = Float.NaN;
			if (maximumNewValue > this.maximum) this.maximum = maximumNewValue;
			else if (this.maximum == maximumOldValue) this.maximum = Float.NaN;
			// The sum is adjusted by the net difference. For example, updates 3→4 and 1→NaN give
			// sumOfChange -3 + 4 - 1 = 0.
			if (!Float.isNaN(this.sum)) this.sum += sumOfChange;
		}
		else
		{
			// Recalculate the calculated values.
			this.numberCount = -1;
			this.minimum = Float.NaN;
			this.maximum = Float.NaN;
			this.sum = Float.NaN;
		}
		
		// Reset the linear fit properties.
		this.linearFit = null;
		this.quadraticFit = null;
		this.cubicFit = null;
		this.quarticFit = null;
		this.quinticFit = null;
		this.logarithmicFit = null;
		this.exponentialFit = null;
		this.powerLawFit = null;
	}
	
	private float Convert(Object item)
	{
		Object value = this.property.get(item);
		// Only boxed Float values are accepted; other numeric types such as Double or Integer
		// become NaN rather than being converted.
		return value != null && value instanceof Float ? (Float)value : Float.NaN;
	}
	
	// "Aggregate" values.
	private int numberCount = -1;
	private float minimum = Float.NaN;
	private float maximum = Float.NaN;
	private float sum = Float.NaN;
	
	/**
	 * Return the number count of values in the column.
	 * Values of type float and not equal to NaN are counted.
	 */
	public int numberCount()
	{
		// A negative value means unknown; the count is rebuilt by one scan and cached until a
		// reset.
		if (this.numberCount < 0)
		{
			this.numberCount = 0;
			for (int i = 0; i < this.values.size(); i++)
				if (!Float.isNaN(this.values.get(i)))
					++this.numberCount;
		}
		return this.numberCount;
	}
	
	/**
	 * Return the minimum value in the column.
	 * Values that are of type float and not equal to NaN are compared.
	 */
	public float minimum()
	{
		// Lazy evaluation of the value.
		if (Float.isNaN(this.minimum) && this.numberCount() > 0)
		{
			// Recalculate the calculated values.
			this.minimum = Float.POSITIVE_INFINITY;
			for (int i = 0, n = this.size(); i < n; i++)
			{
				float value = this.values.get(i);
				if (!Float.isNaN(value))
					this.minimum = Math.min(this.minimum, value);
			}
		}
		return this.minimum;
	}
	
	/**
	 * Return the maximum value in the column.
	 * Values that are of type float and not equal to NaN are compared.
	 */
	public float maximum()
	{
		// Lazy evaluation of the value.
		if (Float.isNaN(this.maximum) && this.numberCount() > 0)
		{
			// Recalculate the calculated values.
			this.maximum = Float.NEGATIVE_INFINITY;
			for (int i = 0, n = this.size(); i < n; i++)
			{
				float value = this.values.get(i);
				if (!Float.isNaN(value))
					this.maximum = Math.max(this.maximum, value);
			}
		}
		return this.maximum;
	}
	
	/**
	 * Return the sum of the column values.
	 * NaN values are skipped.
 	 */
	public float sum()
	{
		// Lazy evaluation of the value.
		if (Float.isNaN(this.sum) && this.numberCount() > 0)
		{
			// Recalculate the calculated values.
			this.sum = 0f;
			for (int i = 0, n = this.size(); i < n; i++)
			{
				float value = this.values.get(i);
				if (!Float.isNaN(value))
					this.sum += value;
			}
		}
		return this.sum;
	}
	
	private double[] linearFit = null;
	private double[] quadraticFit = null;
	private double[] cubicFit = null;
	private double[] quarticFit = null;
	private double[] quinticFit = null;
	private double[] logarithmicFit = null;
	private double[] exponentialFit = null;
	private double[] powerLawFit = null;

	/**
	 * Get the linear least squares fit model parameters.
	 * Fit is y = a + b * x
	 */
	public double[] linearFit()
	{
		// Each fit is cached until an insert, remove, update or reset clears it. The flag tells
		// the regression whether the column holds no NaN values.
		if (this.linearFit == null)
			this.linearFit =
				LinearRegression.linearFit
				(this.values, this.size() == this.numberCount());
		return this.linearFit;
	}

	/**
	 * Get the quadratic least squares fit model parameters.
	 * Fit is y = a + b * x + c * x^2
	 */
	public double[] quadraticFit()
	{
		if (this.quadraticFit == null)
			this.quadraticFit =
				LinearRegression.quadraticFit
				(this.values, this.size() == this.numberCount());
		return this.quadraticFit;
	}

	/**
	 * Get the cubic least squares fit model parameters.
	 * Fit is y = a + b * x + c * x^2 + d * x^3
	 */
	public double[] cubicFit()
	{
		if (this.cubicFit == null)
			this.cubicFit =
				LinearRegression.cubicFit
				(this.values, this.size() == this.numberCount());
		return this.cubicFit;
	}

	/**
	 * Get the quartic least squares fit model parameters.
	 * Fit is y = a + b * x + c * x^2 + d * x^3 + e * x^4
	 */
	public double[] quarticFit()
	{
		if (this.quarticFit == null)
			this.quarticFit =
				LinearRegression.quarticFit
				(this.values, this.size() == this.numberCount());
		return this.quarticFit;
	}

	/**
	 * Get the quintic least squares fit model parameters.
	 * Fit is y = a + b * x + c * x^2 + d * x^3 + e * x^4 + f * x^5
	 */
	public double[] quinticFit()
	{
		if (this.quinticFit == null)
			this.quinticFit =
				LinearRegression.quinticFit
				(this.values, this.size() == this.numberCount());
		return this.quinticFit;
	}

	/**
	 * Get the logarithmic least squares fit model parameters.
	 * Fit is y = a + b * ln(x)
	 */
	public double[] logarithmicFit()
	{
		if (this.logarithmicFit == null)
			this.logarithmicFit =
				LinearRegression.logarithmicFit
				(this.values, this.size() == this.numberCount());
		return this.logarithmicFit;
	}

	/**
	 * Get the exponential least squares fit model parameters.
	 * Fit is y = a * exp(b * x)
	 */
	public double[] exponentialFit()
	{
		if (this.exponentialFit == null)
			this.exponentialFit =
				LinearRegression.exponentialFit
				(this.values, this.size() == this.numberCount());
		return this.exponentialFit;
	}

	/**
	 * Get the power law least squares fit model parameters.
	 * Fit is y = a * x^b
	 */
	public double[] powerLawFit()
	{
		if (this.powerLawFit == null)
			this.powerLawFit =
				LinearRegression.powerLawFit
				(this.values, this.size() == this.numberCount());
		return this.powerLawFit;
	}

}
