package com.alibaba.lindorm.client.core.search;

/**
 * The format in which a search index schema or config is described.
 */
public enum SearchFileType {
    XML,
    JSON
}
