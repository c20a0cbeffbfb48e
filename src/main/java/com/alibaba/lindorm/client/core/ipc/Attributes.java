package com.alibaba.lindorm.client.core.ipc;

import java.util.Map;

/**
 * Named byte values that travel with a request or a response.
 */
public interface Attributes {

    /**
     * Asks the server to send routing information back with the response.
     */
    String NEEDROUTE = "_NEED_ROUTE_";

    byte[] EMPTYVALUE = new byte[0];

    /**
     * Sets an attribute; a null value removes it.
     */
    void setAttribute(String name, byte[] value);

    byte[] getAttribute(String name);

    Map<String, byte[]> getAttributesMap();
}
