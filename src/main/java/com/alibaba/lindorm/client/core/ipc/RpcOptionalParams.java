/*
 * Serializes the optional RPC fields as a vint bitmask of the fields present, followed by each
 * non-null field in a fixed order: passport, client version, server receive timestamp, server
 * execution time, then doAsUser. writeTo and readFrom must keep the same bits and the same order,
 * or every field after a mismatch is misread. readFrom only sets the fields whose bit is on and
 * leaves the others as they were.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.auth.AuthenticationPassport;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The optional fields that follow a request or a response: a bit for each field that is present,
 * then the present fields in bit order.
 */
public class RpcOptionalParams implements LindormObject {

    /**
     * One bit per field. For example, with clientVersion and doAsUser set, the mask is 2 | 16 =
     * 18.
     */
    private static final int AUTH_PASSPORT           = 1;
    private static final int CLIENT_VERSION          = 1 << 1;
    private static final int SERVER_RECEIVE_TS       = 1 << 2;
    private static final int SERVER_EXECUTION_TIME   = 1 << 3;
    private static final int DO_AS_USER              = 1 << 4;

    private AuthenticationPassport authPassport;
    private String                 clientVersion;
    private Long                   serverReceiveTimestamp;
    private Integer                serverExecutionTime;
    private String                 doAsUser;

    public AuthenticationPassport getAuthPassport() {
        return authPassport;
    }

    public void setAuthPassport(AuthenticationPassport authPassport) {
        this.authPassport = authPassport;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public Long getServerReceiveTimestamp() {
        return serverReceiveTimestamp;
    }

    public void setServerReceiveTimestamp(Long serverReceiveTimestamp) {
        this.serverReceiveTimestamp = serverReceiveTimestamp;
    }

    public Integer getServerExceutionTime() {
        return serverExecutionTime;
    }

    public void setServerExecutionTime(Integer serverExecutionTime) {
        this.serverExecutionTime = serverExecutionTime;
    }

    public String getDoAsUser() {
        return doAsUser;
    }

    public void setDoAsUser(String doAsUser) {
        this.doAsUser = doAsUser;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // A field is present exactly when it is non-null, so setting a field back to null leaves
        // it out of the next write.
        int present = (authPassport != null ? AUTH_PASSPORT : 0)
                      | (clientVersion != null ? CLIENT_VERSION : 0)
                      | (serverReceiveTimestamp != null ? SERVER_RECEIVE_TS : 0)
                      | (serverExecutionTime != null ? SERVER_EXECUTION_TIME : 0)
                      | (doAsUser != null ? DO_AS_USER : 0);
        WritableUtils.writeVInt(out, present);
        if (authPassport != null) {
            authPassport.writeTo(out);
        }
        if (clientVersion != null) {
            WritableUtils.writeString(out, clientVersion);
        }
        if (serverReceiveTimestamp != null) {
            // Written as fixed-width values: eight bytes for the timestamp and four for the
            // execution time.
            out.writeLong(serverReceiveTimestamp);
        }
        if (serverExecutionTime != null) {
            out.writeInt(serverExecutionTime);
        }
        if (doAsUser != null) {
            WritableUtils.writeString(out, doAsUser);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        // The mask is read first; each field below is read only if its bit is set, in the same
        // order writeTo used.
        int present = WritableUtils.readVInt(in);
        if ((present & AUTH_PASSPORT) != 0) {
            // A fresh passport object is filled from the stream rather than reusing an existing
            // one.
            authPassport = new AuthenticationPassport();
            authPassport.readFrom(in);
        }
        if ((present & CLIENT_VERSION) != 0) {
            clientVersion = WritableUtils.readString(in);
        }
        if ((present & SERVER_RECEIVE_TS) != 0) {
            serverReceiveTimestamp = in.readLong();
        }
        if ((present & SERVER_EXECUTION_TIME) != 0) {
            serverExecutionTime = in.readInt();
        }
        if ((present & DO_AS_USER) != 0) {
            doAsUser = WritableUtils.readString(in);
        }
    }
}
