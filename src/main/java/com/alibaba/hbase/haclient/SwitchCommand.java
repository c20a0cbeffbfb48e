package com.alibaba.hbase.haclient;

import java.util.Objects;

/**
 * A switch command as stored in the redirect node: the connect key of the cluster clients should
 * use, and the time the command was issued. Among commands, the one with the larger ts wins.
 */
public class SwitchCommand {

    /**
     * What a missing redirect node means: no switch was ever issued, so clients use the master.
     */
    public static final SwitchCommand NOCOMMAND = new SwitchCommand("", 0L);

    private final String clusterKey;
    private final long ts;

    public SwitchCommand(String clusterKey, long ts) {
        this.clusterKey = clusterKey == null ? "" : clusterKey.trim();
        this.ts = ts;
    }

    public String getClusterKey() {
        return clusterKey;
    }

    public long getTs() {
        return ts;
    }

    /**
     * An empty target key means "switch back to the master cluster".
     */
    public boolean isSwitchBackToMaster() {
        return clusterKey.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SwitchCommand)) {
            return false;
        }
        SwitchCommand that = (SwitchCommand) o;
        return ts == that.ts && clusterKey.equals(that.clusterKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clusterKey, ts);
    }

    @Override
    public String toString() {
        return "SwitchCommand{clusterKey='" + clusterKey + "', ts=" + ts + "}";
    }
}
