package com.alibaba.lindorm.client.core.utils;

/**
 * Configuration key helpers.
 */
public final class ConfigUtil {

    private ConfigUtil() {
    }

    /**
     * @return the key that sets the given key for one service (or user) only:
     *         "&lt;serviceName&gt;.&lt;key&gt;", for example "orders.lindorm.client.timeout"
     */
    public static String createServiceConfKey(String serviceName, String key) {
        return serviceName + "." + key;
    }
}
