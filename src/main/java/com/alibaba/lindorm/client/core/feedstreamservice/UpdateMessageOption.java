package com.alibaba.lindorm.client.core.feedstreamservice;

/**
 * Options of updating a message. With ignoreMessageIdCheck the new message may keep or lower the
 * message id of the previous one; by default it must be 0 or larger.
 */
public class UpdateMessageOption {

    private boolean ignoreMessageIdCheck = false;

    public boolean isIgnoreMessageIdCheck() {
        return ignoreMessageIdCheck;
    }

    public void setIgnoreMessageIdCheck(boolean ignoreMessageIdCheck) {
        this.ignoreMessageIdCheck = ignoreMessageIdCheck;
    }
}
