/*
 * Carries the settings and server addresses that a seed server pushes to clients, and writes them
 * as two counted sections: first the setting pairs as strings, then each address in its own
 * format. readFrom reads them back in that same order, and LConnectionImpl.applyDynamicConfig
 * consumes the result.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a seed server tells its clients: settings that override the client's own, and the servers
 * of every IDC.
 */
public class DynamicConfig implements LindormObject {

    private Map<String, String>   configs = new HashMap<String, String>();
    private List<LDServerAddress> servers = new ArrayList<LDServerAddress>();

    public DynamicConfig() {
    }

    public DynamicConfig(Map<String, String> configs, List<LDServerAddress> servers) {
        // The given map and list are kept, not copied, so later changes the caller makes to them
        // show here.
        this.configs = configs;
        this.servers = servers;
    }

    public Map<String, String> getConfigs() {
        return configs;
    }

    public List<LDServerAddress> getServers() {
        return servers;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        WritableUtils.writeVInt(out, configs.size());
        // HashMap order is not fixed, so the pairs may come out in any order; the reader does not
        // depend on it.
        for (Map.Entry<String, String> e : configs.entrySet()) {
            WritableUtils.writeString(out, e.getKey());
            WritableUtils.writeString(out, e.getValue());
        }
        WritableUtils.writeVInt(out, servers.size());
        for (LDServerAddress server : servers) {
            server.writeTo(out);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        // Fresh collections replace the old ones, so maps and lists handed out earlier by the
        // getters stay as they were; a key read twice keeps its last value.
        configs = new HashMap<String, String>();
        int size = WritableUtils.readVInt(in);
        for (int i = 0; i < size; i++) {
            configs.put(WritableUtils.readString(in), WritableUtils.readString(in));
        }
        servers = new ArrayList<LDServerAddress>();
        size = WritableUtils.readVInt(in);
        for (int i = 0; i < size; i++) {
            LDServerAddress server = new LDServerAddress();
            server.readFrom(in);
            servers.add(server);
        }
    }
}
