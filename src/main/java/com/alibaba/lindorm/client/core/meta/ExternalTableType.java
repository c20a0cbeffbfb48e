package com.alibaba.lindorm.client.core.meta;

/**
 * The API whose table an external index is built on: a wide column table or a table of the table
 * service. Sent by name.
 */
public enum ExternalTableType {
    WIDECOLUMN,
    TABLE
}
