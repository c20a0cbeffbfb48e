package com.alibaba.lindorm.client.core.utils;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Thread helpers.
 */
public final class Threads {

    private Threads() {
    }

    /**
     * @return a random int in [0, bound), drawn without contention between threads
     */
    public static int getFastRandom(int bound) {
        return ThreadLocalRandom.current().nextInt(bound);
    }
}
