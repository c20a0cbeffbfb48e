package com.alibaba.lindorm.client.core.utils;

import java.util.Random;

/**
 * The settings the data types use to make random values.
 */
public class DataGenerator {

    private final Random random;
    private final int    maxLength;
    private final int    count;

    /**
     * @param random the source of randomness
     * @param maxLength the maximum length of strings and byte arrays
     * @param count the number of elements of collections
     */
    public DataGenerator(Random random, int maxLength, int count) {
        this.random = random;
        this.maxLength = maxLength;
        this.count = count;
    }

    public Random getRandom() {
        return random;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getCount() {
        return count;
    }
}
