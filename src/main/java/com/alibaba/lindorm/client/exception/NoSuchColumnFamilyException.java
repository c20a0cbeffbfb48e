package com.alibaba.lindorm.client.exception;

/**
 * Thrown if request for nonexistent column family.
 */
public class NoSuchColumnFamilyException extends DoNotRetryIOException {

    private static final long serialVersionUID = -6569952730832331274L;

    public NoSuchColumnFamilyException() {
        super();
    }

    /**
     * Constructs a <code>NoSuchColumnFamilyException</code> with the
     * specified detail message.
     * 
     * @param message detail message
     */
    public NoSuchColumnFamilyException(String message) {
        super(message);
    }

}
