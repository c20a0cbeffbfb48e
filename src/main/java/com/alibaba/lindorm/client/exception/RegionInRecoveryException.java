package com.alibaba.lindorm.client.exception;

import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.IOException;

/**
 * Signals that the region is recovering; an IOException, not a do-not-retry failure.
 */
public class RegionInRecoveryException extends IOException {
    private static final long serialVersionUID = 327302071153799L;

    /**
     * default constructor
     */
    public RegionInRecoveryException() {
        super();
    }

    /**
     * Constructor
     * @param s message
     */
    public RegionInRecoveryException(String s) {
        super(s);
    }

    /**
     * Constructs the IOException with the specified detail message.
     *
     * @param regionName region in recovery
     */
    public RegionInRecoveryException(byte[] regionName) {
        // The region name is decoded from bytes to become the message.
        super(Bytes.toString(regionName));
    }

}
