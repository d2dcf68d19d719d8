/*
 * A list backed by an ArrayList that notifies each registered Observer after every add, remove or
 * set. Each notification carries a CollectionChangedArgs with the action code and the old and new
 * item. The inner Observable marks itself changed before every notify, so no notification is
 * skipped. add and remove raise modCount so that iterators fail fast; set does not, because it
 * leaves the size unchanged.
 */
package com.norvania;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.RandomAccess;

/**
 * A list that tells its observers about each change, after the change is made.
 * Actions: 1 = item added, 2 = item removed, 3 = item replaced.
 */
public class ObservableList<T> extends AbstractList<T> implements RandomAccess {

    public static class CollectionChangedArgs {
        public final int action;
        public final Object oldItem;
        public final Object newItem;

        public CollectionChangedArgs(int action, Object oldItem, Object newItem) {
            this.action = action;
            this.oldItem = oldItem;
            this.newItem = newItem;
        }
    }

    private final ArrayList<T> items = new ArrayList<T>();

    /**
     * java.util.Observable sends only after setChanged, which is protected, so this subclass is
     * needed to call it.
     */
    private final Observable observable = new Observable() {
        @Override
        public void notifyObservers(Object arg) {
            setChanged();
            super.notifyObservers(arg);
        }
    };

    public void addObserver(Observer o) {
        observable.addObserver(o);
    }

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int index, T item) {
        // An out-of-range index throws here, before modCount changes or any observer is told.
        items.add(index, item);
        modCount++;
        observable.notifyObservers(new CollectionChangedArgs(1, null, item));
    }

    @Override
    public T remove(int index) {
        // Observers are told only after the removal, so they see the list already without the
        // item.
        T old = items.remove(index);
        modCount++;
        observable.notifyObservers(new CollectionChangedArgs(2, old, null));
        return old;
    }

    @Override
    public T set(int index, T item) {
        T old = items.set(index, item);
        observable.notifyObservers(new CollectionChangedArgs(3, old, item));
        return old;
    }
}
