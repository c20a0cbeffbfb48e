/*
 * Base for client services that sit on an LConnection. The constructor reads per-service timeouts,
 * gets a connection from LConnectionManager, registers itself under its service name and then
 * applies the connection's config through onConfigChange, which also runs when that config
 * changes. Service-specific keys win over global ones, and user-specific keys win over both. The
 * Tracer methods wrap each operation: they pass calls to an optional delegate tracer and log slow
 * or failed requests. close unregisters the service, removes the keys it placed in the
 * connection's config and closes the connection.
 */
package com.alibaba.lindorm.client.core;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.ipc.ConfigObserver;
import com.alibaba.lindorm.client.core.ipc.LConnection;
import com.alibaba.lindorm.client.core.ipc.LConnectionManager;
import com.alibaba.lindorm.client.core.ipc.OperationContext;
import com.alibaba.lindorm.client.core.ipc.RetryingCaller;
import com.alibaba.lindorm.client.core.utils.ClientEnvLogUtil;
import com.alibaba.lindorm.client.core.utils.ConfigUtil;
import com.alibaba.lindorm.client.core.utils.RatedLog;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.tracer.EagleEyeTracer;
import com.alibaba.lindorm.client.tracer.Tracer;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LindormBasicService implements ConfigObserver, Tracer {
    
    public static final Log LOG                    = LogFactory.getLog(LindormBasicService.class);
    public static final RatedLog SLOW_TRACE        = new RatedLog(LOG, 1, 60 * 1000L);   //1分钟里只打第一条；
    /**
     * Obtained in the constructor and released in close; its config is the one onConfigChange
     * finally reads from.
     */
    protected LConnection      lconnection; 
    protected LindormClientConfig  config;
    protected String namespace;
    /**
     * Set by close; after that, checkOpen throws for every operation that calls it.
     */
    protected boolean          closed;
    protected int              operationTimeout;
    /**
     * Falls back to -1 when neither the service key nor the global key is set.
     */
    protected int              glitchTimeout;
    
    protected int              ddlOperationTimeout;
    protected int              maxRetryDDL;
    protected int              ddlPause;                          //millisecond of ddl retry time gap
    protected int              systemOperationTimeout;

    protected final String     serviceName;
    /**
     * User name that subclasses pass to the DDL retrying caller; null unless doAsUser is called.
     */
    protected String           doAsUser            = null;

    protected boolean          eagleeyeEnabled     = false;
    /**
     * Created as an EagleEyeTracer when that option is enabled, or replaced through setTracer;
     * while null, the Tracer methods only do the slow-request check.
     */
    protected Tracer           tracer              = null;
    /**
     * Zero turns slow-request logging off entirely.
     */
    protected long             slowTraceThreshold  = 0;
    protected boolean          clientRetryIfQuotaExceeded;
    protected boolean          initCauseBy;


    /**
     * Builds an instance with no config and no connection; nothing is registered.
     */
    public LindormBasicService() {
        this.serviceName = "test";
        this.closed      = false;
    }
    
    public LindormBasicService(LindormClientConfig config, String serviceName) throws LindormException {
        this.config       = config;
        this.serviceName = serviceName;
        this.namespace = this.config.getNamespace();
        // The key is built from the service name and read first, falling back to the global key
        // and then to 120000.
        String timeOutKey = ConfigUtil.createServiceConfKey(serviceName, "lindorm.client.timeout");
        operationTimeout  = config.getInt(timeOutKey, config.getInt("lindorm.client.timeout", 120000));
        String glitchKey = ConfigUtil.createServiceConfKey(serviceName, "lindorm.rpc.glitchtime");
        glitchTimeout     = config.getInt(glitchKey, config.getInt("lindorm.rpc.glitchtime", -1));
        
        systemOperationTimeout = this.config.getInt("lindorm.client.system.timeout", 60000);
        this.ddlOperationTimeout = config.getInt("lindorm.client.ddl.timeout", 180000);
        this.maxRetryDDL = this.config.getInt("lindorm.client.ddl.max.retries.number", 300);
        this.ddlPause = this.config.getInt("lindorm.client.ddl.query.pause", 1000);

        clientRetryIfQuotaExceeded = config.getBoolean("lindorm.client.retry.if.quota.exceeded", true);
        initCauseBy = config.getBoolean("lindorm.client.init.causeby", LindormClientConstants.LINDORM_CLIENT_INIT_CAUSEBY_DEFAULT);
        try {
            // An IOException here is logged with the seed server and user, then rethrown wrapped
            // in LindormException.
            lconnection = LConnectionManager.getLConnection(this.config);
        } catch (IOException e) {
            String seedServer = this.config.getSeedServer();
            String user = this.config.getUser();
            LOG.error("getLConnection failed, seedServer:"+seedServer+" user:" +user, e);
            throw new LindormException(e);
        }
        // registerService returns false when the name is already taken; the connection is closed
        // before throwing so the failed constructor does not hold it.
        boolean success = lconnection.registerService(serviceName, this);
        if (!success) {
            lconnection.close();
            throw new LindormException("Duplicate service name " + serviceName);
        }

        LindormClientConfig lconnectionConfig = lconnection.getConfig();
        // Uses the same class-wide lock as close, so one service's check-and-set cannot interleave
        // with another's removal. Only absent keys are written, so a value already present in the
        // connection's config wins and is the one onConfigChange reads back.
        synchronized (LindormBasicService.class) {
            if (lconnectionConfig.get(timeOutKey) == null) {
                lconnectionConfig.setInt(timeOutKey, this.operationTimeout);
            }
            if (lconnectionConfig.get(glitchKey) == null) {
                lconnectionConfig.setInt(glitchKey, this.glitchTimeout);
            }
        }
        // Re-derives every setting from the connection's config, which also replaces this.config,
        // so all later reads come from that config.
        onConfigChange(lconnectionConfig);
        closed = false;
    }
    
    public void checkOpen() throws LindormException {
        if(closed) {
            throw new LindormException("Service already closed");
        }
    }

    @Override
    public void onConfigChange(LindormClientConfig config) throws LindormException {
        this.config = config;
        String eagleeyeKey = ConfigUtil.createServiceConfKey(serviceName, "lindorm.client.eagleeye.enabled");
        eagleeyeEnabled = config.getBoolean(eagleeyeKey,
                this.config.getBoolean("lindorm.client.eagleeye.enabled", false));
        eagleeyeEnabled = eagleeyeEnabled || this.config.getBoolean(eagleeyeKey,
                this.config.getBoolean("lindorm.client.eagleeye.enabled", false));
        
        if (eagleeyeEnabled) {
            tracer = new EagleEyeTracer();
        }
        
        slowTraceThreshold = this.config.getLong("lindorm.client.slowtrace.threshold", 0L);

        String timeOutKey  = ConfigUtil.createServiceConfKey(serviceName, "lindorm.client.timeout");
        operationTimeout  = config.getInt(timeOutKey, this.config.getInt("lindorm.client.timeout", 120000));
        String glitchKey = ConfigUtil.createServiceConfKey(serviceName, "lindorm.rpc.glitchtime");
        glitchTimeout     = config.getInt(glitchKey, this.config.getInt("lindorm.rpc.glitchtime", -1));
        
        // Allow config override by user. Overriding in config takes highest
        // priority
        String user = this.config.getUser();
        // Without a user, the service-level values computed just above stand.
        if (user != null) {
            String userTimeOutKey = ConfigUtil.createServiceConfKey(user, "lindorm.client.timeout");
            operationTimeout = config.getInt(userTimeOutKey, operationTimeout);
            
            String userGlitchKey = ConfigUtil.createServiceConfKey(user, "lindorm.rpc.glitchtime");
            glitchTimeout = config.getInt(userGlitchKey, glitchTimeout);
        }
        
        clientRetryIfQuotaExceeded = this.config.getBoolean("lindorm.client.retry.if.quota.exceeded", true);
        ClientEnvLogUtil.resetLoggerLevel(config);
        initCauseBy = this.config.getBoolean("lindorm.client.init.causeby", LindormClientConstants.LINDORM_CLIENT_INIT_CAUSEBY_DEFAULT);
        LOG.info("Service " + this.serviceName + "Configuration changed , timeout: " + this.operationTimeout + ", glitch "
                + this.glitchTimeout + ", eagleeye enabled " + this.eagleeyeEnabled + ", slow trace threshold "
                + slowTraceThreshold);
    }

    /**
     * Marks the service closed first so checkOpen rejects new calls, then unregisters it, removes
     * the two per-service keys under the class lock and closes the connection.
     */
    public void close() {
        closed = true;
        lconnection.unregisterService(serviceName);
        
        String timeOutKey  = ConfigUtil.createServiceConfKey(this.serviceName, "lindorm.client.timeout");
        String glitchKey = ConfigUtil.createServiceConfKey(this.serviceName, "lindorm.rpc.glitchtime");
        synchronized (LindormBasicService.class) {
            lconnection.getConfig().remove(timeOutKey);
            lconnection.getConfig().remove(glitchKey);
        }
        
        lconnection.close();
    }

    public void doAsUser(String user) {
        this.doAsUser = user;
    }
    
    public String getDoAsUser() {
        return this.doAsUser;
    }
    
    public LConnection getLConnection() {
        return lconnection;
    }
    
    public String getServiceName() {
        return serviceName;
    }

    public int getOperationTimeout() {
        return operationTimeout;
    }
    
    /**
     * The value lasts only until the next onConfigChange recomputes it.
     */
    public void setOperationTimeout(int operationTimeout) {
        this.operationTimeout = operationTimeout;
    }
    
    public int getGlitchTimeout() {
        return glitchTimeout;
    }
    
    public boolean isClientRetryIfQuotaExceeded() {
        return clientRetryIfQuotaExceeded;
    }

    @Override
    public void startOperation(String tableName, OperationContext.OperationType operationType) {
        if (tracer != null) {
            tracer.startOperation(tableName, operationType);
        }
    }

    @Override
    public void endOperationSuccessfully(String tableName,RetryingCaller caller) {
        if (tracer != null) {
            tracer.endOperationSuccessfully(tableName, caller);
        }
        // The slow-request check runs whether or not a tracer is set.
        traceReqeust(namespace, tableName, caller, false);
    }

    @Override
    public void endOperationExceptionally(String tableName, RetryingCaller caller, Throwable t) {
        if (tracer != null) {
            tracer.endOperationExceptionally(tableName, caller, t);
        }
        
        traceReqeust(namespace, tableName, caller, true);
    }

    @Override
    public Object startOperationAsync(String tableName, OperationContext.OperationType operationType) {
        if (tracer != null) {
            return tracer.startOperationAsync(tableName, operationType);
        }

        return null;
    }

    @Override
    public void endOperationAsyncSuccessfully(Object context, String tableName, RetryingCaller caller) {
        if (tracer != null && context != null) {
            tracer.endOperationAsyncSuccessfully(context, tableName, caller);
        }
        traceReqeust(namespace, tableName, caller, false);
    }

    @Override
    public void endOperationAsyncExceptionally(Object context, String tableName, 
        RetryingCaller caller, Throwable t) {
        if (tracer != null && context != null) {
            tracer.endOperationAsyncExceptionally(context, tableName, caller, t);
        }
        traceReqeust(namespace, tableName, caller, true);
    }
    
    /**
     * Elapsed time is now minus the caller's creation timestamp. Example with threshold 500: a
     * success after 800 is logged, a success after 300 is not, and an error after 10 is logged.
     * Output goes through the rate-limited SLOW_TRACE log.
     */
    private void traceReqeust(String namespace, String tableName, RetryingCaller caller, boolean isError) {
        long spendTs = System.currentTimeMillis() - caller.getCreateTs();
        if (this.slowTraceThreshold != 0 && (isError || spendTs > this.slowTraceThreshold)) {
            SLOW_TRACE.warn("Slow request to namespace "+namespace+", table " + tableName + ", time "
                    + spendTs + ", trace " + caller.getTraceMessage());
        }
    }

    public boolean isInitCauseBy() {
        return this.initCauseBy;
    }
    
    public Tracer getTracer() {
        return tracer;
    }
    /**
     * A later onConfigChange with EagleEye enabled replaces this tracer with a new EagleEyeTracer.
     */
    public void setTracer(Tracer tracer) {
        this.tracer = tracer;
    }

    
}
