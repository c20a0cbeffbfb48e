package com.alibaba.lindorm.client.core.feedstreamservice;

/**
 * Options of replacing a message. With ignoreMessageIdCheck the server does not check the message
 * id of the new message against the one it replaces.
 */
public class ReplaceMessageOption {

    private boolean ignoreMessageIdCheck = false;

    public boolean isIgnoreMessageIdCheck() {
        return ignoreMessageIdCheck;
    }

    public void setIgnoreMessageIdCheck(boolean ignoreMessageIdCheck) {
        this.ignoreMessageIdCheck = ignoreMessageIdCheck;
    }
}
