package com.alibaba.lindorm.client.core.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Checked long arithmetic.
 */
public final class LongMath {

    private LongMath() {
    }

    /**
     * @throws ArithmeticException if the product overflows a long
     */
    public static long checkedMultiply(long a, long b) {
        return Math.multiplyExact(a, b);
    }

    /**
     * Divides p by q, rounding with the given mode.
     *
     * @throws ArithmeticException if q is 0, or the mode is UNNECESSARY and q does not divide p
     */
    public static long divide(long p, long q, RoundingMode mode) {
        if (q == 0) {
            throw new ArithmeticException("/ by zero");
        }
        return BigDecimal.valueOf(p).divide(BigDecimal.valueOf(q), 0, mode).longValueExact();
    }
}
