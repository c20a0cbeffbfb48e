package com.alibaba.lindorm.client;

/**
 * Holds per-operation timeouts in milliseconds; the glitch timeout is kept apart from the
 * operation timeout.
 */
public interface OpTimeout {

    /**
     * Get the timeout wait for an op
     *
     * @return time out period in milliseconds
     */
    int getOperationTimeout();

    /**
     * Set the timeout period for the op
     *
     * @param operationTimeout
     */
    void setOperationTimeout(int operationTimeout);

    /**
     * The glitch timeout; NOGLITCHTIMEOUT, -1, marks it as unset.
     */
    int getGlitchTimeout();

    /**
     * Pass NOGLITCHTIMEOUT (-1) to turn the glitch timeout off.
     */
    void setGlitchTimeout(int timeout);
}
