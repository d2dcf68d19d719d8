package com.norvania.data;

import java.util.AbstractList;

/**
 * Base of the typed columns of a uniform data source: the values of one item property,
 * kept in step with the source and shared by reference count.
 */
public abstract class DataColumn<T> extends AbstractList<T>
{
	protected UniformDataSource uniformDataSource;
	protected UniformProperty property;
	protected DataArray<T> values;
	private int references = 0;

	public DataColumn(UniformDataSource uniformDataSource, String propertyName)
	{
		this.uniformDataSource = uniformDataSource;
		this.property = new UniformProperty(propertyName);
	}

	@Override
	public T get(int index) { return this.values.get(index); }

	/**
	 * size() is 0 until a subclass sets values. get() before that throws NullPointerException.
	 */
	@Override
	public int size() { return this.values == null ? 0 : this.values.size(); }

	public abstract void reset();
	public abstract void insert(int position, int count);
	public abstract void remove(int position, int count);
	public abstract void update(int position, int count);

	/**
	 * The count starts at 0. Each reference must be paired with one dereference.
	 */
	public void reference() { this.references++; }

	/** @return the references left. */
	public int dereference() { return --this.references; }

	public String getPropertyName() { return this.property.name(); }
}
