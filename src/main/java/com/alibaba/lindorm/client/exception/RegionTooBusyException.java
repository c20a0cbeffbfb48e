/*
 * IOException for a region reported as too busy, created either without a message or with one. It
 * adds no fields of its own.
 */
package com.alibaba.lindorm.client.exception;

import java.io.IOException;

public class RegionTooBusyException extends IOException {
    private static final long serialVersionUID = 1728345723728342L;

    /**
     * default constructor
     */
    public RegionTooBusyException() {
        super();
    }

    /**
     * Constructor
     * 
     * @param msg message
     */
    public RegionTooBusyException(String msg) {
        super(msg);
    }
}
