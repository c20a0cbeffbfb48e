package com.alibaba.lindorm.client.core.metrics;

import java.util.Arrays;

/**
 * Keeps the last {@code size} values given to {@link #update(long)}; older ones are dropped.
 */
public class MostRecentlySample {

    private final long[] values;
    private long         count = 0;

    public MostRecentlySample(int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("Sample size must > 0, but has " + size);
        }
        this.values = new long[size];
    }

    public synchronized void update(long value) {
        values[(int) (count % values.length)] = value;
        count++;
    }

    public synchronized int size() {
        return (int) Math.min(count, values.length);
    }

    /**
     * A copy of the values held now, sorted.
     */
    public synchronized Snapshot getSnapshot() {
        return new Snapshot(Arrays.copyOf(values, size()));
    }

    public static class Snapshot {
        private final long[] sorted;

        public Snapshot(long[] values) {
            this.sorted = values.clone();
            Arrays.sort(this.sorted);
        }

        public int size() {
            return sorted.length;
        }

        public long[] getValues() {
            return sorted.clone();
        }

        /**
         * 0 when there are no values; with an even count the mean of the two middle values.
         */
        public double getMedian() {
            int n = sorted.length;
            if (n == 0) {
                return 0;
            }
            if (n % 2 == 1) {
                return sorted[n / 2];
            }
            return (sorted[n / 2 - 1] + sorted[n / 2]) / 2.0;
        }
    }
}
