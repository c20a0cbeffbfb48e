package com.alibaba.lindorm.client.core.ipc;

/**
 * How a connection picks the server of a request.
 */
public enum LocatorType {
    /** Servers of every IDC, as the seed servers report them. */
    DEFAULT,
    /** The seed servers only. */
    ONLY_SEED_SERVER
}
