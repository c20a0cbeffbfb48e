package com.alibaba.lindorm.client.core.meta;

/**
 * The search engine that holds an external index. Sent by name.
 */
public enum ExternalIndexType {
    SOLR,
    ELASTICSEARCH
}
