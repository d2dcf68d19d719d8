package com.norvania.data;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Class that represents a property of uniform data source items.
 */
public class UniformProperty
{
	public UniformProperty(String name)
	{
		this.name = name;
	}
	
	private String name;

	/**
     * Return the name of the property.
     */
	public String name() { return this.name; }
	
	/**
     * Return the value of the specified item for the property.
     */
	public Object get(Object item)
	{
		// Attempt to obtain the field or property getter method for the item.
		if (this.name != "" && item != null)
		{
			Class itemClass = item.getClass();
			// The getter or field lookup is cached per item class and is redone only when the
			// class changes between calls.
			if (this.itemClass != itemClass)
			{
				this.itemClass = itemClass;
				try
				{
					// A public no-argument getter "get" + name is preferred; the public field is
					// tried only when no such getter exists.
					this.getter = itemClass.getMethod("get" + this.name);
					this.field = null;
				}
				catch (Exception ex) { this.getter = null; }
				if (this.getter == null)
				{
					try
					{
						this.field = itemClass.getField(this.name);
					}
					catch (Exception ex) { this.field = null; }
				}
			}
		
			// Evaluate the properties value.
			try
			{
				if (this.getter != null)
					item = this.getter.invoke(item);
				if (this.field != null)
					item = this.field.get(item);
			}
			catch (Exception ex)
			{
				// Any reflection failure gives null, which the columns treat as a missing value.
				item = null;
			}
		}
		return item;
	}
	
	// Values obtained for the item class.
	private Class itemClass = null;
	private Method getter = null;
	private java.lang.reflect.Field field = null;
}
