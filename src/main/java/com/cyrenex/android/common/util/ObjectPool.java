/*
 * get hands out the most recently released instance first, because push and poll both work at the
 * head of the deque. When the pool is empty it builds a new instance through the class's
 * no-argument constructor. release ignores null and drops instances once max are held.
 */
package com.cyrenex.android.common.util;

import java.util.ArrayDeque;

/**
 * Keeps up to max released instances and hands them out again; builds a new one when empty.
 */
public class ObjectPool<T> {

    private final int max;
    private final ArrayDeque<T> pool = new ArrayDeque<T>();

    public ObjectPool(int max) {
        this.max = max;
    }

    public synchronized T get(Class<T> clazz) {
        T t = pool.poll();
        if (t != null) {
            return t;
        }
        try {
            return clazz.newInstance();
        } catch (Exception e) {
            // Any reflection failure, such as a missing public no-argument constructor, surfaces
            // as this unchecked exception.
            throw new IllegalStateException("cannot create " + clazz.getName(), e);
        }
    }

    public synchronized void release(T t) {
        if (t != null && pool.size() < max) {
            pool.push(t);
        }
    }
}
