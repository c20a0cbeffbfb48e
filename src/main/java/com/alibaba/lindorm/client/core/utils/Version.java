package com.alibaba.lindorm.client.core.utils;

/**
 * The version of this client, sent to the server on connect.
 */
public final class Version {

    /**
     * Used when the jar manifest carries no Implementation-Version.
     */
    private static final String DEFAULT_VERSION = "1.0.0";

    private Version() {
    }

    public static String getVersion() {
        Package pkg = Version.class.getPackage();
        String version = pkg == null ? null : pkg.getImplementationVersion();
        return version == null ? DEFAULT_VERSION : version;
    }
}
