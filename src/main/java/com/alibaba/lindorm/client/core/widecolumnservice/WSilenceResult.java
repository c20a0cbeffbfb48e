package com.alibaba.lindorm.client.core.widecolumnservice;

/**
 * The result a get returns in place of an error that the service chose to silence (see
 * {@link SilenceRequestLimiter}): it holds only the row key, with no column.
 */
public class WSilenceResult extends WResult {

    public WSilenceResult() {
    }

    public WSilenceResult(WRow row) {
        super(row);
    }

    @Override
    public String toString() {
        return "Silence" + super.toString();
    }
}
