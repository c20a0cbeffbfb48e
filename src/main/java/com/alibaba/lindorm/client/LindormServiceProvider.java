/*
 * Picks the service implementation at run time. Each nested factory's create method reads the
 * provider class from the config, instantiates it through its no-argument constructor and asks it
 * for one service, passing the same config along. A new provider object is made on every create
 * call and nothing is cached here, so a provider subclass cannot count on state kept between
 * calls.
 */
package com.alibaba.lindorm.client;

import com.alibaba.lindorm.client.exception.LindormException;

/**
 * Where an application gets its services. The services come from the provider class that
 * {@code lindorm.service.provider.impl} names, {@link DefaultServiceProviderImpl} unless set.
 *
 * <pre>
 * TableService tableService = LindormServiceProvider.TableServiceProvider.create(config);
 * </pre>
 */
public abstract class LindormServiceProvider {

    protected abstract TableService createTableService(LindormClientConfig config) throws LindormException;

    protected abstract WideColumnService createWideColumnService(LindormClientConfig config)
        throws LindormException;

    protected abstract AdminService createAdminService(LindormClientConfig config) throws LindormException;

    protected abstract SystemService createSystemService(LindormClientConfig config) throws LindormException;

    /**
     * The class is looked up anew on each call, with the default class when the key is unset.
     */
    static LindormServiceProvider getImpl(LindormClientConfig config) throws LindormException {
        try {
            Class<?> impl = config.getClass(LindormClientConstants.SERVICE_PROVIDER_IMPL,
                LindormClientConstants.SERVICE_PROVIDER_IMPL_DEFAULT);
            // The provider needs a no-argument constructor the caller can access. Lookup failures,
            // constructor or access errors and a class that is not a LindormServiceProvider (a
            // ClassCastException here) all land in the catch below and become one
            // LindormException.
            return (LindormServiceProvider) impl.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new LindormException("Can't create the service provider named by "
                                       + LindormClientConstants.SERVICE_PROVIDER_IMPL, e);
        }
    }

    /**
     * Each of the four factories pairs getImpl with one create method of the provider.
     */
    public static class TableServiceProvider {
        public static TableService create(LindormClientConfig config) throws LindormException {
            return getImpl(config).createTableService(config);
        }
    }

    public static class WideColumnServiceProvider {
        public static WideColumnService create(LindormClientConfig config) throws LindormException {
            return getImpl(config).createWideColumnService(config);
        }
    }

    public static class AdminServiceProvider {
        public static AdminService create(LindormClientConfig config) throws LindormException {
            return getImpl(config).createAdminService(config);
        }
    }

    public static class SystemServiceProvider {
        public static SystemService create(LindormClientConfig config) throws LindormException {
            return getImpl(config).createSystemService(config);
        }
    }
}
