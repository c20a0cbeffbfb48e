package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;

/**
 * Lets the client configuration set the log level of the client's loggers. Applications that own
 * their logging setup (such as the HBase adapter) turn this off.
 */
public final class ClientEnvLogUtil {

    private static final String CLIENT_LOGGER = "com.alibaba.lindorm";

    private static volatile boolean enabled = true;

    private ClientEnvLogUtil() {
    }

    public static void setEnabled(boolean enabled) {
        ClientEnvLogUtil.enabled = enabled;
    }

    /**
     * Sets the level of the client's loggers to lindorm.client.log.level, when that is set and
     * this utility is enabled. Needs log4j at run time; without it nothing happens.
     */
    public static void resetLoggerLevel(LindormClientConfig config) {
        if (!enabled || config == null) {
            return;
        }
        String level = config.get(LindormClientConstants.CLIENT_LOG_LEVEL);
        if (StringUtils.isNullOrEmpty(level)) {
            return;
        }
        try {
            org.apache.log4j.Logger.getLogger(CLIENT_LOGGER).setLevel(
                org.apache.log4j.Level.toLevel(level.trim()));
        } catch (Throwable t) {
            // No log4j: leave the logging as it is.
        }
    }
}
