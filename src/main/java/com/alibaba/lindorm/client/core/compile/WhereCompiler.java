package com.alibaba.lindorm.client.core.compile;

import com.alibaba.lindorm.client.core.meta.LColumn;

/**
 * Holder of the key slot type that CompilerUtils.getMinKey/getMaxKey build row keys from.
 */
public class WhereCompiler {

    private WhereCompiler() {
    }

    /**
     * One primary key column with the single range of values a WHERE clause allows for it. The
     * range is in stored (encoded) key bytes.
     */
    public static class SingleIntervalKeySlot {
        public final LColumn  column;
        public final Interval interval;

        public SingleIntervalKeySlot(LColumn column, Interval interval) {
            this.column = column;
            this.interval = interval;
        }

        @Override
        public String toString() {
            return column + " in " + interval;
        }
    }
}
