/*
 * Identifies a server by host name and port, with an optional IDC label, and writes all three to a
 * stream. Identity, hashing and ordering use only host and port, so the same host and port in two
 * IDCs count as one server in maps and sets such as the proxy cache of LConnectionImpl.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * The address of a server, with the IDC it stands in.
 */
public class LDServerAddress implements LindormObject, Comparable<LDServerAddress> {

    private String hostname;
    private int    port;
    /**
     * May be null, as the two-argument constructor leaves it; toString then prints no IDC part.
     */
    private String idc;

    public LDServerAddress() {
    }

    public LDServerAddress(String hostname, int port) {
        this(hostname, port, null);
    }

    public LDServerAddress(String hostname, int port, String idc) {
        this.hostname = hostname;
        this.port = port;
        this.idc = idc;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public String getIdc() {
        return idc;
    }

    public String getHostAndPort() {
        return hostname + ":" + port;
    }

    public InetSocketAddress toSocketAddress() {
        // Creating an InetSocketAddress from a host name tries to resolve it right away.
        return new InetSocketAddress(hostname, port);
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        WritableUtils.writeString(out, hostname);
        // The port is written as a fixed four-byte int between the two strings, and readFrom reads
        // it back the same way.
        out.writeInt(port);
        WritableUtils.writeString(out, idc);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        hostname = WritableUtils.readString(in);
        port = in.readInt();
        idc = WritableUtils.readString(in);
    }

    @Override
    public int compareTo(LDServerAddress o) {
        int c = hostname.compareTo(o.hostname);
        return c != 0 ? c : Integer.compare(port, o.port);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LDServerAddress)) {
            return false;
        }
        LDServerAddress other = (LDServerAddress) o;
        return port == other.port && hostname.equals(other.hostname);
    }

    @Override
    public int hashCode() {
        return hostname.hashCode() * 31 + port;
    }

    @Override
    public String toString() {
        // For IDC a, host h and port 30020 this gives a/h:30020, and h:30020 when the IDC is null.
        return (idc == null ? "" : idc + "/") + getHostAndPort();
    }
}
