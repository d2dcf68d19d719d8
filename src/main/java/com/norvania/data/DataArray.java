package com.norvania.data;

import java.util.ArrayList;

/**
 * An ArrayList whose removeRange is open to the data classes.
 */
public class DataArray<T> extends ArrayList<T>
{
	/**
	 * ArrayList.removeRange is protected; this override widens it to public.
	 */
	@Override
	public void removeRange(int fromIndex, int toIndex)
	{
		super.removeRange(fromIndex, toIndex);
	}
}
