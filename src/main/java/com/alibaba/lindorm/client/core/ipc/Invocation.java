/*
 * Describes one remote method call and writes it as a version byte, the protocol and method names,
 * the timeout, and then, for each parameter, the declared class name followed by the value the
 * Serializer writes. readFrom undoes that order on the receiving side, resolving each class name
 * and letting the serializer rebuild each value. The reading constructor only supplies that
 * serializer and leaves every other field to readFrom.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.core.widecolumnservice.WExec;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * One call of a protocol method: the method's name, its declared parameter types, so that a
 * server can tell overloads apart, and the arguments, each written by the serializer.
 */
public class Invocation implements LindormObject {

    /**
     * Written first; readFrom rejects any other value, so both sides must change the layout and
     * this number together.
     */
    private static final byte VERSION = 1;

    private String     protocolName;
    private String     methodName;
    private Class<?>[] parameterClasses;
    private Object[]   parameters;
    private int        rpcTimeout;
    private Serializer serializer;

    /**
     * For reading an invocation off the wire with the given serializer.
     */
    public Invocation(Serializer serializer) {
        this.serializer = serializer;
    }

    public Invocation(Class<?> protocol, Method method, Object[] parameters, Serializer serializer,
                      int rpcTimeout) {
        this.protocolName = protocol.getName();
        this.methodName = method.getName();
        this.parameterClasses = method.getParameterTypes();
        // A null argument array becomes an empty one, so a call with no arguments still reports 0
        // in toString.
        this.parameters = parameters == null ? new Object[0] : parameters;
        this.serializer = serializer;
        this.rpcTimeout = rpcTimeout;
    }

    public String getProtocolName() {
        return protocolName;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class<?>[] getParameterClasses() {
        return parameterClasses;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public int getRpcTimeout() {
        return rpcTimeout;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        out.writeByte(VERSION);
        WritableUtils.writeString(out, protocolName);
        WritableUtils.writeString(out, methodName);
        WritableUtils.writeVInt(out, rpcTimeout);
        WritableUtils.writeVInt(out, parameterClasses.length);
        for (int i = 0; i < parameterClasses.length; i++) {
            WritableUtils.writeString(out, parameterClasses[i].getName());
            // The serializer receives the declared type, but deserialize gets none back on read,
            // so whatever it needs to rebuild the value must be in its own encoding.
            serializer.serialize(out, parameters[i], parameterClasses[i]);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        byte version = in.readByte();
        if (version != VERSION) {
            throw new IOException("Unsupported invocation version " + version);
        }
        protocolName = WritableUtils.readString(in);
        methodName = WritableUtils.readString(in);
        rpcTimeout = WritableUtils.readVInt(in);
        int count = WritableUtils.readVInt(in);
        parameterClasses = new Class<?>[count];
        parameters = new Object[count];
        for (int i = 0; i < count; i++) {
            String className = WritableUtils.readString(in);
            try {
                // A name that can't be resolved stops reading partway through the stream and
                // surfaces as an IOException carrying the cause.
                parameterClasses[i] = WExec.extendedForName(className);
            } catch (ClassNotFoundException e) {
                throw new IOException("Couldn't find class: " + className, e);
            }
            parameters[i] = serializer.deserialize(in);
        }
    }

    @Override
    public String toString() {
        return protocolName + "." + methodName + "(" + parameters.length + " args)";
    }
}
