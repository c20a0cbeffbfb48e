package com.alibaba.lindorm.client.core.utils;

import java.util.Comparator;

/**
 * Compares two objects field by field: the first comparison that is not equal decides the
 * result, for example {@code ComparisonChain.start().compare(a1, b1).compare(a2, b2, c).result()}.
 */
public abstract class ComparisonChain {

    private static final ComparisonChain ACTIVE = new ComparisonChain() {
        @Override
        public ComparisonChain compare(boolean left, boolean right) {
            return classify(Boolean.compare(left, right));
        }

        @Override
        public <T> ComparisonChain compare(T left, T right, Comparator<? super T> comparator) {
            return classify(comparator.compare(left, right));
        }

        @Override
        public int result() {
            return 0;
        }

        private ComparisonChain classify(int result) {
            return result < 0 ? LESS : result > 0 ? GREATER : ACTIVE;
        }
    };

    private static final ComparisonChain LESS = new Decided(-1);

    private static final ComparisonChain GREATER = new Decided(1);

    private ComparisonChain() {
    }

    public static ComparisonChain start() {
        return ACTIVE;
    }

    /**
     * Compares two booleans; false comes before true.
     */
    public abstract ComparisonChain compare(boolean left, boolean right);

    public abstract <T> ComparisonChain compare(T left, T right, Comparator<? super T> comparator);

    /**
     * @return negative, zero or positive as the first unequal comparison found; zero if all were
     *         equal
     */
    public abstract int result();

    private static final class Decided extends ComparisonChain {
        private final int result;

        Decided(int result) {
            this.result = result;
        }

        @Override
        public ComparisonChain compare(boolean left, boolean right) {
            return this;
        }

        @Override
        public <T> ComparisonChain compare(T left, T right, Comparator<? super T> comparator) {
            return this;
        }

        @Override
        public int result() {
            return result;
        }
    }
}
