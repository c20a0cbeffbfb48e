package com.alibaba.lindorm.client.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Factories for collections.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }

    /**
     * @return a new list holding the given elements in order
     */
    @SafeVarargs
    public static <E> ArrayList<E> newArrayList(E... elements) {
        ArrayList<E> list = new ArrayList<E>(elements.length);
        Collections.addAll(list, elements);
        return list;
    }

    public static <E> ArrayList<E> newArrayListWithCapacity(int initialCapacity) {
        return new ArrayList<E>(initialCapacity);
    }

    /**
     * @return a new list holding the elements of the given collection
     */
    public static <E> ArrayList<E> copyOf(Collection<? extends E> elements) {
        return new ArrayList<E>(elements);
    }

    /**
     * @return a map that holds the given number of entries without growing
     */
    public static <K, V> HashMap<K, V> newHashMapWithExpectedSize(int expectedSize) {
        return new HashMap<K, V>(capacity(expectedSize));
    }

    public static <E> HashSet<E> newHashSet() {
        return new HashSet<E>();
    }

    /**
     * @return a set that holds the given number of elements without growing
     */
    public static <E> HashSet<E> newHashSetWithExpectedSize(int expectedSize) {
        return new HashSet<E>(capacity(expectedSize));
    }

    private static int capacity(int expectedSize) {
        if (expectedSize < 3) {
            return Math.max(expectedSize, 0) + 1;
        }
        // 0.75 is the default load factor of HashMap.
        return (int) Math.min((long) expectedSize * 4 / 3 + 1, Integer.MAX_VALUE);
    }
}
