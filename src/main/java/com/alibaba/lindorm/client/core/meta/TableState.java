package com.alibaba.lindorm.client.core.meta;

/**
 * The state of a table as the server reports it: whether it exists, whether the user has it
 * online and whether all its leader regions are open. Sent by name.
 */
public enum TableState {
    /** No table of that name in the namespace. */
    TABLE_NOT_EXIST,
    /** Online and every leader region is open. */
    ONLINE,
    /** Online, but some leader regions are not open yet. */
    ONLINE_REGIONS_NOT_READY,
    /** Taken offline by the user. */
    OFFLINE
}
