package com.alibaba.lindorm.client.core.meta;

/**
 * How a row key becomes the document id in an external index: as a UTF-8 string or as hex.
 * Sent by name.
 */
public enum ExternalIndexRowFormatterType {
    STRING,
    HEX
}
