package com.alibaba.hbase.client;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;

/**
 * Makes the table proxies of a connection: either straight to the database
 * ({@link AliHBaseDirectImplFactory}) or through an HBase Thrift server (the thrift factory).
 */
public abstract class AliHBaseImplFactory {

    static final String THRIFT_FACTORY_CLASS = "com.alibaba.hbase.client.AliHBaseThriftImplFactory";

    /**
     * Picks the factory as the configuration says: the class named by
     * {@link AliHBaseConstants#HBASEUE_FACTORY_IMPL}; otherwise the thrift factory when the
     * endpoint is an http(s) URL or {@link AliHBaseConstants#ALIHBASE_USE_THRIFT} is set; otherwise
     * the direct factory. Also sets up the convertors named by
     * {@link ExtendedElementConvertor#EXTENDED_ELEMENT_CONVERTOR_CLASS}.
     */
    public static AliHBaseImplFactory create(Configuration conf) throws IOException {
        ElementConvertor.registerExtendedElementConvertors(conf);
        String className = conf.get(AliHBaseConstants.HBASEUE_FACTORY_IMPL);
        if (className == null || className.trim().isEmpty()) {
            String endpoint = conf.get(AliHBaseConstants.ALIHBASE_SERVER_NAME, "").trim();
            if (endpoint.startsWith("http://") || endpoint.startsWith("https://")
                    || conf.getBoolean(AliHBaseConstants.ALIHBASE_USE_THRIFT,
                            AliHBaseConstants.ALIHBASE_USE_THRIFT_DEFAULT)) {
                className = THRIFT_FACTORY_CLASS;
            } else {
                return new AliHBaseDirectImplFactory(conf);
            }
        }
        // By name, so the direct path needs no thrift classes on the class path.
        try {
            Class<?> clazz = Class.forName(className.trim());
            return (AliHBaseImplFactory) clazz.getConstructor(Configuration.class).newInstance(conf);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IOException("Failed to create factory " + className, cause);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IOException("Failed to create factory " + className, e);
        }
    }

    public abstract AliHBaseAPIProxy getHBaseAPIProxyImpl(TableName tableName) throws IOException;

    public abstract Configuration getConf();

    /**
     * Limits the capacity units a second the connection may use; a limit of 0 or less means no
     * limit. The direct path has no limit to apply, so this does nothing unless overridden.
     */
    public void setCULimit(int cuLimit) {
    }

    public abstract void close() throws IOException;
}
