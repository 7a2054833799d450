/*
 * Keeps a thread-safe list of listeners in insertion order: add, remove and toArray lock on the
 * list object, while forEach dispatches over a copy.
 */
package com.evtatec.iink;

import java.util.ArrayList;

class ListenerList<T> {
    
    private ArrayList<T> listeners = new ArrayList<T>();

    public ListenerList() {}

    public final synchronized void add(T listener)
    {
        if (listener == null) {
            throw new IllegalArgumentException("`listener` is null");
        }

        listeners.add(listener);
    }

    public final synchronized void remove(T listener)
    {
        if (listener == null) {
            throw new IllegalArgumentException("`listener` is null");
        }

        final int size = listeners.size();
        // Matches by identity, not equals, and removes only the first match, so a listener added
        // twice is still called once afterwards; an absent listener is ignored.
        for (int i = 0; i < size; ++i) {
            if (listeners.get(i) == listener) {
                listeners.remove(i);
                break;
            }
        }
    }

    public final synchronized T [] toArray()
    {
        return (T []) listeners.toArray();
    }
    
    interface Consumer<T> {
        
        void accept(T listener);
    }
    
    public final void forEach(Consumer<T> action)
    {        
        // The copy is taken under the lock and the callbacks run without it, so a listener may add
        // or remove listeners during dispatch without changing the current pass.
        for (T listener: toArray()) {
            action.accept(listener);
        }
    }
}
