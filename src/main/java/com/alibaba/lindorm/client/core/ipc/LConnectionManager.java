package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.LindormClientConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Shares one connection among the services of the same seed servers and user. A connection is
 * counted once for each service that got it, and closed when the last of them closes it.
 */
public class LConnectionManager {

    private static final Map<String, LConnectionImpl> CONNECTIONS = new HashMap<String, LConnectionImpl>();
    private static final Map<String, Integer>         REFERENCES  = new HashMap<String, Integer>();

    private LConnectionManager() {
    }

    public static synchronized LConnection getLConnection(LindormClientConfig config) throws IOException {
        String key = config.getSeedServer() + "|" + config.getUser() + "|"
                     + config.get("lindorm.client.password");
        LConnectionImpl connection = CONNECTIONS.get(key);
        if (connection == null) {
            connection = new LConnectionImpl(new LindormClientConfig(config), key);
            CONNECTIONS.put(key, connection);
            REFERENCES.put(key, 0);
        }
        REFERENCES.put(key, REFERENCES.get(key) + 1);
        return connection;
    }

    /**
     * Drops one reference; true when it was the last, and the connection must really close.
     */
    static synchronized boolean release(LConnectionImpl connection) {
        String key = connection.getKey();
        Integer references = REFERENCES.get(key);
        if (references == null || CONNECTIONS.get(key) != connection) {
            return false;
        }
        if (references > 1) {
            REFERENCES.put(key, references - 1);
            return false;
        }
        CONNECTIONS.remove(key);
        REFERENCES.remove(key);
        return true;
    }
}
