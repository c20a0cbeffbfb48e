package com.alibaba.lindorm.client.quota;

/**
 * What a quota applies to. Namespace and user quotas are addressed by a single name, table quotas
 * by a namespace and a table name.
 */
public enum QuotaLevel {
    NAMESPACE,
    USER,
    TABLE
}
