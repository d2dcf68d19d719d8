package com.norvania.data;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.RandomAccess;

/**
 * Represents the model interface for chart columns.
 */
public class UniformDataSource extends Observable
{
	/**
	 * Structure used as the observable update arguments.
	 */
	public static class UpdateArgs
	{
		/**
		 * Constructor.
		 * 
		 * @param action The changed action code (ACTION_RESET, ACTION_INSERT, ACTION_REMOVE, ACTION_UPDATE).
		 * @param position The position of the changed range.
		 * @param count The number of items in the changed range.
		 */
		public UpdateArgs(int action, int position, int count)
		{
			this.action = action;
			this.position = position;
			this.count = count;
		}
		
		private int action;
		private int position;
		private int count;
		
		/**
		 * Return the action code (ACTION_RESET, ACTION_INSERT, ACTION_REMOVE, ACTION_UPDATE);
		 */
		public int action() { return this.action; }
		
		/**
		 * Return the position of the changed range.
		 */
		public int position() { return this.position; }
		
		/**
		 * Return the number of changed items.
		 */
		public int count() { return this.count; }
	}
	
	// Values for the UpdateArgs.action property.
	public static final int ACTION_RESET = 0;
	public static final int ACTION_INSERT = 1;
	public static final int ACTION_REMOVE = 2;
	public static final int ACTION_UPDATE = 3;
	
	// Items source reference.
	private Iterable itemsSource = null;
	
	// Items source observer.
	private Observer itemsSourceObserver = new Observer()
	{
		public void update(Observable o, Object arg)
		{
			// Any notification from an observable source rebuilds everything, because the argument
			// carries no range information.
			UniformDataSource.this.reset();
		}
	};

	/** Return the items source. */
	public Iterable getItemsSource() { return this.itemsSource; }
	/** Set the items source. */
	public void setItemsSource(Iterable value)
	{
		// Untrack the current observable items source.
		if (this.itemsSource != null && this.itemsSource instanceof Observable)
			((Observable)this.itemsSource).deleteObserver(this.itemsSourceObserver);
		
		// Reference the items source.
		this.itemsSource = value;
		
        // Track the new items source.
		if (this.itemsSource instanceof Observable)
			((Observable)this.itemsSource).addObserver(this.itemsSourceObserver);

        // Reconstruct the uniform data source.
        this.reset();
	}
	
	private boolean localItems = false;
	private AbstractList items = null;
	
	public int size() { return this.items != null ? this.items.size() : 0; }
	public Object get(int i) { return this.items != null ? this.items.get(i) : null; }
	public int indexOf(Object item) { return -1; }
	
	public void reset()
	{
		// Update the items collection.
		if (this.itemsSource == null)
		{
			this.localItems = false;
			this.items = null;
		}
		else
		{
			// Random access lists are referenced directly.
			if (this.itemsSource instanceof AbstractList && this.itemsSource instanceof RandomAccess)
			{
				this.localItems = false;
				this.items = (AbstractList) this.itemsSource;
			}
			else
			{
				// Copy the new items to the collection.
				if (!this.localItems || this.items == null)
				{
					this.localItems = true;
					this.items = new DataArray<Object>();
				}
				DataArray<Object> itemsList = (DataArray<Object>) this.items;
				
				// Check if the collection has a known size.
				if (this.itemsSource instanceof Collection)
					itemsList.ensureCapacity(((Collection)this.itemsSource).size());
				
				// Iterate through the items adding/updating the items in the collection.
				int i = 0;
				Iterator iterator = this.itemsSource.iterator();
				while (iterator.hasNext())
				{
					Object item = iterator.next();
					if (i < itemsList.size())
						itemsList.set(i, item);
					else
						itemsList.add(item);
					++i;
				}
				
				// Remove any extra items.
				if (itemsList.size() > i)
					itemsList.removeRange(i, itemsList.size());
				
				// Release unused items.
				itemsList.trimToSize();
			}
		}
		
		// Update the column values.
		Iterator<DataColumn> iterator = this.columns.values().iterator();
		while (iterator.hasNext())
		{
			// Columns are reset before observers are told, so any listener reads column values
			// that are already current.
			iterator.next().reset();
		}

		// Raise the observers notification event.
		this.setChanged();
		this.notifyObservers(new UpdateArgs(ACTION_RESET, 0, this.size()));
		this.clearChanged();
	}
	
	public void insert(int position, int count)
	{
		// An empty or negative range returns before columns or observers are touched.
		if (count <= 0) return;
		
		// Update the items collection.
		if (this.localItems)
		{
			// Get the items enumerator.
			Iterator iterator;
			// The new items are read from the source starting at the insert position, so the
			// source must already contain them when this is called.
			if (this.itemsSource instanceof AbstractList)
				iterator = ((AbstractList)this.itemsSource).listIterator(position);
			else
			{
				iterator = this.itemsSource.iterator();
				for (int i = 0; i < position; i++)
					iterator.next();
			}
			
			// Insert the updated item values.
			ArrayList<Object> newItems = new ArrayList<Object>();
			for (int i = 0; i < count; i++)
				newItems.add(iterator.next());
			// When the list is shared, the source already holds the inserted items, and only the
			// columns need updating.
			this.items.addAll(position, newItems);
		}
		
		// Update the column values.
		Iterator<DataColumn> iterator = this.columns.values().iterator();
		while (iterator.hasNext())
		{
			iterator.next().insert(position, count);
		}
		
		// Raise the observers notification event.
		this.setChanged();
		this.notifyObservers(new UpdateArgs(ACTION_INSERT, position, count));
		this.clearChanged();
	}
	
	public void remove(int position, int count)
	{
		if (count <= 0) return;
		
		// Update the items collection.
		if (this.localItems)
		{
			// Remove the items from the collection.
			((DataArray)this.items).removeRange(position, position + count);
		}
		
		// Update the column values.
		Iterator<DataColumn> iterator = this.columns.values().iterator();
		while (iterator.hasNext())
		{
			iterator.next().remove(position, count);
		}
		
		// Raise the observers notification event.
		this.setChanged();
		this.notifyObservers(new UpdateArgs(ACTION_REMOVE, position, count));
		this.clearChanged();
	}
	
	public void update(int position, int count)
	{
		if (count <= 0) return;
		
		// Get the items enumerator.
		Iterator iterator;
		if (this.itemsSource instanceof AbstractList)
			iterator = ((AbstractList)this.itemsSource).listIterator(position);
		else
		{
			iterator = this.itemsSource.iterator();
			for (int i = 0; i < position; i++)
				iterator.next();
		}
		
		// Update the updated item values.
		for (int i = 0; i < count; i++)
			this.items.set(position + i, iterator.next());
		
		// Update the column values.
		Iterator<DataColumn> columnIterator = this.columns.values().iterator();
		while (columnIterator.hasNext())
		{
			columnIterator.next().update(position, count);
		}
		
		// Raise the observers notification event.
		this.setChanged();
		this.notifyObservers(new UpdateArgs(ACTION_UPDATE, position, count));
		this.clearChanged();
	}
	
	private Map<String, DataColumn> columns =
		new HashMap<String, DataColumn>();
	
	/** Register a data column by name and data type. */
	public FloatColumn registerFloatColumn(String propertyName)
	{
		DataColumn column = this.columns.get(propertyName);
		
        // Create the new column or increase its reference count.
		// If the column already exists with a different data type, return null.
		FloatColumn floatColumn;
		// A name registered with another column type gives null rather than replacing the existing
		// column.
		if (column == null || column instanceof FloatColumn)
		{
			if (column == null)
			{
				column = new FloatColumn(this, propertyName);
				this.columns.put(propertyName, column);
				((FloatColumn)column).reset();
			}
			// Every successful register adds a reference; each one needs a matching
			// deregisterColumn call before the column is dropped.
			column.reference();
			floatColumn = (FloatColumn)column;
		}
		else floatColumn = null;
		
		// Return the column reference.
		return floatColumn;
	}

	public void deregisterColumn(FloatColumn column)
	{
		if (column == null) return;
		
		// Deregister the column reference.
		if (column.dereference() == 0)
		{
			String key = column != null ? column.getPropertyName() : null;
			this.columns.remove(key);
		}
	}
}
