package com.alibaba.lindorm.client.core.utils.parser;

/**
 * Whether a parse succeeded.
 */
public enum Status {
    SUCCESS,
    FAILURE
}
