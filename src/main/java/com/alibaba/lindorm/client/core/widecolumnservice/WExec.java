/*
 * Describes a remote call of a named method on a protocol, with its argument values and a
 * start/stop row-key range, and writes it to or rebuilds it from a binary stream. It is built
 * either from a reflected Method and protocol Class or from plain names and parameter types, or
 * left empty for readFrom to fill. writeTo and readFrom must keep the same field order: superclass
 * attributes, method name, parameter count, then each parameter value followed by its declared
 * type name, then both keys and the protocol name. Each of the two calls builds its own serializer
 * from the client config.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.OpTimeout;
import com.alibaba.lindorm.client.core.ipc.Serializer;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.ReflectionUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Execute a coprocessor method via RPC. It may be executed on a range of
 * rowkeys.
 */
public class WExec extends VersionedObjectWithAttributes implements OpTimeout {

    /**
     * Set only by the constructor that takes a Class; the name-based constructor and readFrom
     * leave it null.
     */
    private Class                  protocol;
    private String                 protocolName;
    protected String               methodName;
    protected Class[]              parameterClasses;
    protected Object[]             parameters;
    /**
     * Default client config, read only by getSerializer to pick the serializer class.
     */
    private LindormClientConfig    config         = new LindormClientConfig();
    private byte[]                 startKey;
    private byte[]                 stopKey;
    private int                    operationTimeout;
    private int                    glitchTimeout;

    /** Constructor used for deserialization. */
    public WExec() {
        // -1 marks both timeouts as unset until a setter is called.
        this.operationTimeout = -1;
        this.glitchTimeout = -1;
    }

    /**
     * Name and parameter types come from the reflected method; writeTo indexes parameters by
     * parameterClasses, so the parameters array needs at least as many entries as the method has
     * parameters.
     */
    public WExec(byte[] startKey, byte[] stopKey, Class protocol, Method method, Object[] parameters) {
        this.methodName = method.getName();
        this.parameterClasses = method.getParameterTypes();
        this.parameters = parameters;
        this.operationTimeout = -1;
        this.glitchTimeout = -1;
        this.startKey = startKey;
        this.stopKey = stopKey;
        this.protocol = protocol;
        this.protocolName = protocol.getName();
    }

    public WExec(byte[] startKey, byte[] stopKey, String protocolName, String methodName, Class[] parameterClasses,
                 Object[] parameters) {
        this.methodName = methodName;
        this.parameterClasses = parameterClasses;
        this.parameters = parameters;
        this.operationTimeout = -1;
        this.glitchTimeout = -1;
        this.startKey = startKey;
        this.stopKey = stopKey;
        this.protocolName = protocolName;
    }

    public String getProtocolName() {
        return protocolName;
    }

    public Class getProtocol() {
        return protocol;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class[] getParameterClasses() {
        return parameterClasses;
    }

    public Object[] getParameters() {
        return parameters;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        Serializer serializer = getSerializer();
        super.writeTo(out);
        out.writeUTF(methodName);
        // The count comes from the declared types; readFrom uses it to size both the value and
        // type arrays, so zero gives two empty arrays.
        out.writeInt(parameterClasses.length);
        // A non-null value is serialized under its runtime class, a null one under its declared
        // type; e.g. an Integer passed for an int parameter is written as Integer, with "int" as
        // the type name after it.
        for (int i = 0; i < parameterClasses.length; i++) {
            // write each parameter value followed by its declared class name
            serializer.serialize(out, parameters[i], (parameters[i] != null) ? parameters[i].getClass() : parameterClasses[i]);
            out.writeUTF(parameterClasses[i].getName());
        }
        Bytes.writeByteArray(out, startKey);
        Bytes.writeByteArray(out, stopKey);
        out.writeUTF(protocolName);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        Serializer serializer = getSerializer();
        super.readFrom(in);
        methodName = in.readUTF();
        int numParams = in.readInt();
        parameters = new Object[numParams];
        parameterClasses = new Class[numParams];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = serializer.deserialize(in);
            String parameterClassName = in.readUTF();
            try {
                // Goes through extendedForName because declared primitive types are written by
                // name, e.g. "int"; an unknown name becomes an IOException carrying that name.
                parameterClasses[i] = extendedForName(parameterClassName);
            } catch (ClassNotFoundException e) {
                throw new IOException("Couldn't find class: " + parameterClassName);
            }
        }
        startKey = Bytes.readByteArray(in);
        stopKey = Bytes.readByteArray(in);
        protocolName = in.readUTF();
    }

    /**
     * A new serializer is created reflectively on every call; both ends must resolve the same
     * class for the bytes to round-trip.
     */
    private Serializer getSerializer() {
        Class<?> serializerClass = config.getClass("lindorm.rpc.serializer.class",
            "com.alibaba.lindorm.server.client.WritableSerializer",
            LindormClientConstants.RPC_SERIALIZER_CLASS_DEFAULT);
        Serializer serializer = (Serializer) ReflectionUtils.newInstance(serializerClass);
        return serializer;
    }

    public byte[] getStartKey() {
        return startKey;
    }

    public byte[] getStopKey() {
        return stopKey;
    }

    @Override
    public int getOperationTimeout() {
        return operationTimeout;
    }

    @Override
    public void setOperationTimeout(int operationTimeout) {
        this.operationTimeout = operationTimeout;
    }

    @Override
    public int getGlitchTimeout() {
        return glitchTimeout;
    }

    @Override
    public void setGlitchTimeout(int glitchTimeout) {
    }

    /**
     * Maps the eight primitive type names to their Class objects, since Class.forName does not
     * resolve names such as "int"; e.g. "long" gives Long.TYPE while "java.lang.Long" goes to
     * Class.forName and gives Long.class. Any other name that cannot be loaded throws
     * ClassNotFoundException.
     */
    public static Class<?> extendedForName(String className) throws ClassNotFoundException {
        Class<?> valueType;
        if (className.equals("boolean")) {
            valueType = Boolean.TYPE;
        } else if (className.equals("byte")) {
            valueType = Byte.TYPE;
        } else if (className.equals("short")) {
            valueType = Short.TYPE;
        } else if (className.equals("int")) {
            valueType = Integer.TYPE;
        } else if (className.equals("long")) {
            valueType = Long.TYPE;
        } else if (className.equals("float")) {
            valueType = Float.TYPE;
        } else if (className.equals("double")) {
            valueType = Double.TYPE;
        } else if (className.equals("char")) {
            valueType = Character.TYPE;
        } else {
            valueType = Class.forName(className);
        }
        return valueType;
    }

}
