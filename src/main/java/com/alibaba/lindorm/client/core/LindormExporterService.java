/*
 * Manages exporter log consumers and turns the exporter on and off, and reads consumer lists, log
 * files and status from each IDC. Cluster-wide changes (registering or unregistering a consumer,
 * turning the exporter on or off) go out once through the DDL retrying caller.
 * blockingAndWaitForSuccess then polls them through getOperationStatus until no IDC is left
 * undone. Reads and log completion loop over the IDC names from the connection and send one
 * request per IDC through the exporter retrying caller. Every public operation calls checkOpen
 * first, and remote failures are thrown wrapped in LindormException.
 */
package com.alibaba.lindorm.client.core;

import com.alibaba.lindorm.client.ExporterService;
import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.core.ipc.LServerCallable;
import com.alibaba.lindorm.client.core.ipc.OperationContext;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exporter.ExporterConsumer;
import com.alibaba.lindorm.client.exporter.ExporterLogFile;
import com.alibaba.lindorm.client.exporter.FileSystemInfo;
import com.alibaba.lindorm.client.exporter.LindormIdc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class LindormExporterService extends LindormBasicService implements ExporterService {
    /**
     * Factor that turns the wait time passed to blockingAndWaitForSuccess into milliseconds.
     */
    private static final int millisInSeconds     = 1000;
    /**
     * Shared by all instances; it gives default names ExporterService0, ExporterService1 and so
     * on, so unnamed services pass the duplicate-name check in registerService.
     */
    private static AtomicInteger exporterServiceCount = new AtomicInteger(0);

    public LindormExporterService(LindormClientConfig config) throws LindormException {
        super(config, "ExporterService" + exporterServiceCount.getAndIncrement());
    }

    public LindormExporterService(LindormClientConfig config, String serviceName) throws LindormException {
        super(config, serviceName);
    }

    @Override
    public ExporterConsumer registerLogConsumer(String consumerId, String consumerName) throws IOException {
        ExporterConsumer consumer = new ExporterConsumer(consumerId, consumerName);
        registerLogConsumerAsync(null, consumer);
        return consumer;
    }

    @Override
    public ExporterConsumer registerLogConsumer(String userName, String consumerId, String consumerName)
            throws IOException {
        ExporterConsumer consumer = new ExporterConsumer(consumerId, consumerName);
        registerLogConsumerAsync(userName, consumer);
        return consumer;
    }

    @Override
    public ExporterConsumer registerLogConsumer(String userName, ExporterConsumer consumer) throws IOException {
        registerLogConsumerAsync(userName, consumer);
        return consumer;
    }

    /**
     * Polling uses the consumer id as key, the same key that registration polls with.
     */
    @Override
    public void unregisterLogConsumer(final String consumerId, final String extinfo) throws LindormException {
        checkOpen();
        try {
            LServerCallable<Void> registerLogConsumerCallable = new LServerCallable<Void>(OperationContext.OperationType.EXPORTER) {
                @Override
                public Void call() throws Exception {
                    server.unregisterLogConsumer(consumerId, extinfo);
                    return null;
                }
            };
            // Polling starts only after this request returns; any failure in it is wrapped and
            // thrown before any waiting.
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withRetries(registerLogConsumerCallable);

        } catch (Throwable t) {
            throw new LindormException(t);
        }

        blockingAndWaitForSuccess(consumerId, AsyncDDLType.UNREGISTER_CONSUMER, ddlOperationTimeout);
    }

    @Override
    public List<ExporterConsumer> listConsumers() throws LindormException {
        checkOpen();
        List<String> idcs = this.lconnection.getAllIDC();
        final Map<String, List<ExporterConsumer>> idcConsumers = new HashMap<String, List<ExporterConsumer>>();
        // Each IDC is queried separately; the first failure aborts the whole listing with an
        // exception.
        for (final String idc : idcs) {
            try {
                LServerCallable<List<ExporterConsumer>> callable = new LServerCallable<List<ExporterConsumer>>(
                        OperationContext.OperationType.EXPORTER) {
                    @Override
                    public List<ExporterConsumer> call() throws Exception {
                        return server.listConsumers(idc);
                    }
                };

                List<ExporterConsumer> consumers = this.lconnection
                        .getExporterRetryingCaller(ddlOperationTimeout, idc).withRetries(callable);
                // A null answer leaves that IDC out of the map, which makes the size check below
                // fail.
                if (consumers != null) {
                    idcConsumers.put(idc, consumers);
                }
            } catch (Throwable t) {
                throw new LindormException(t);
            }
        }

        //check for  consistency of consumerlist
        if (idcConsumers.size() != idcs.size() && idcConsumers.size() > 0) {
            LOG.warn("Exporter consumer inconsistent , consumers : " + idcConsumers);
            return null;
        }
        List<ExporterConsumer> result = null;
        // The first IDC's list is the reference. Every other list must have the same size, and
        // each of its consumers must be contained (by equals) in the reference. Example: a=[c1,c2]
        // and b=[c2,c1] passes, but b=[c1,c3] returns null.
        for (String xidc : idcs) {
            if (result == null) {
                result = idcConsumers.get(xidc);
                continue;
            }

            List<ExporterConsumer> idcConsumer = idcConsumers.get(xidc);
            if (idcConsumer.size() != result.size()) {
                LOG.warn("Exporter consumer inconsistent , consumers : " + idcConsumers);
                return null;
            }
            for (ExporterConsumer consumer : idcConsumer) {
                if (!result.contains(consumer)) {
                    LOG.warn("Exporter consumer inconsistent , consumers : " + idcConsumers);
                    return null;
                }
            }
        }
        return result;
    }

    @Override
    public FileSystemInfo getFileSystemInfo(final String consumerId, final LindormIdc idc) throws IOException {
        checkOpen();
        try {
            LServerCallable<FileSystemInfo> callable = new LServerCallable<FileSystemInfo>(OperationContext.OperationType.CREATE) {
                @Override
                public FileSystemInfo call() throws Exception {
                    return server.getFileSystemInfo(consumerId, idc.getIdc());
                }
            };
            return lconnection.getExporterRetryingCaller(ddlOperationTimeout, idc.getIdc()).withRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public List<ExporterLogFile> getAllLogs(final String consumerId, final String extInfo) throws IOException {
        checkOpen();

        List<ExporterLogFile> result = new ArrayList<ExporterLogFile>();
        List<String> idcs = this.lconnection.getAllIDC();

        for (final String idc : idcs) {
            try {
                List<ExporterLogFile> exporterLogFiles = getAllLogsOfIdc(consumerId, extInfo, idc);
                if (exporterLogFiles != null) {
                    result.addAll(exporterLogFiles);
                }
            } catch (Throwable t) {
                LOG.error("Get idc log exception " + idc, t);
                throw new LindormException(t);
            }
        }

        return result;
    }

    /**
     * Sends one request to one IDC and copies the answer into a new list, so a null answer becomes
     * an empty list.
     */
    private List<ExporterLogFile> getAllLogsOfIdc(final String consumerId, final String extInfo, final String idc)
            throws IOException {
        List<ExporterLogFile> result = new ArrayList<ExporterLogFile>();
        LServerCallable<List<ExporterLogFile>> callable = new LServerCallable<List<ExporterLogFile>>(
                OperationContext.OperationType.GETEXPLOGS) {
            @Override
            public List<ExporterLogFile> call() throws Exception {
                return server.getAllLogs(consumerId, extInfo);
            }
        };

        List<ExporterLogFile> exporterLogFiles = this.lconnection.getExporterRetryingCaller(ddlOperationTimeout, idc)
                .withRetries(callable);
        if (exporterLogFiles != null) {
            result.addAll(exporterLogFiles);
        }
        return result;
    }

    @Override
    public Map<String, List<ExporterLogFile>> getAllLogs(final String consumerId, final String extInfo, boolean makeSureAllIdcSuccess)
            throws IOException {
        checkOpen();

        Map<String, List<ExporterLogFile>> idcLogMap = new HashMap<String, List<ExporterLogFile>>();
        List<String> idcs = this.lconnection.getAllIDC();

        for (final String idc : idcs) {
            try {
                // The IDC name is prefixed to extInfo: IDC a with extInfo x sends "a,x", and with
                // null extInfo sends "a,".
                String idcExtInfo = idc + "," + (extInfo == null ? "" : extInfo);
                List<ExporterLogFile> exporterLogFiles = getAllLogsOfIdc(consumerId, idcExtInfo, idc);
                if (exporterLogFiles != null) {
                    idcLogMap.put(idc, exporterLogFiles);
                }
            } catch (Throwable t) {
                LOG.error("Get idc log exception " + idc, t);
                if(makeSureAllIdcSuccess) {
                    throw new LindormException(t);
                }
            }
        }

        return idcLogMap;
    }

    @Override
    public void completeLog(final String consumerId, List<ExporterLogFile> logs, final String extInfo) throws IOException {
        checkOpen();
        
        final Map<String, List<ExporterLogFile>> idcLogMap = new HashMap<String, List<ExporterLogFile>>();
        // Example: f1(a), f2(b), f3(a) gives {a: [f1, f3], b: [f2]}.
        for(ExporterLogFile exporterLogFile : logs) {
            String idc = exporterLogFile.getLindormIdc().getIdc();
            if(idcLogMap.get(idc) == null) {
                idcLogMap.put(idc, new ArrayList<ExporterLogFile>());
            }
            idcLogMap.get(idc).add(exporterLogFile);
        }
        
        for(final String idc : idcLogMap.keySet()) {
            try {
                LServerCallable<Void> callable = new LServerCallable<Void>(OperationContext.OperationType.COMPLETEEXPLOG) {
                    @Override
                    public Void call() throws Exception {
                        // The anonymous callable looks up its group from the captured map when it
                        // runs, which is why the map is final.
                        server.completeLog(consumerId, idcLogMap.get(idc), extInfo);
                        return null;
                    }
                };
                this.lconnection.getExporterRetryingCaller(ddlOperationTimeout, idc).withRetries(callable);

            } catch (Throwable t) {
                throw new LindormException(t);
            }
        }
    }

    @Override
    public void turnOnExporter() throws LindormException {
        checkOpen();
        try {
            LServerCallable<Void> turnOnExporterCallable = new LServerCallable<Void>(OperationContext.OperationType.EXPORTER) {
                @Override
                public Void call() throws Exception {
                    server.turnOnExporter();
                    return null;
                }
            };
            this.lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(turnOnExporterCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
        
        // There is no consumer id here, so the enum's name serves as the polling key.
        blockingAndWaitForSuccess(AsyncDDLType.TURNON_EXPORTER.name(), AsyncDDLType.TURNON_EXPORTER, ddlOperationTimeout);
    }
    
    @Override
    public void turnOffExporter() throws LindormException {
        checkOpen();
        try {
            LServerCallable<Void> turnOffExporterCallable = new LServerCallable<Void>(OperationContext.OperationType.EXPORTER) {
                @Override
                public Void call() throws Exception {
                    server.turnOffExporter();
                    return null;
                }
            };
            this.lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withRetries(turnOffExporterCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
        blockingAndWaitForSuccess(AsyncDDLType.TURNOFF_EXPORTER.name(), AsyncDDLType.TURNOFF_EXPORTER,
                ddlOperationTimeout);
    }

    @Override
    public Map<String, String> exporterStatus() throws IOException {
        checkOpen();
        final List<String> idcs = this.lconnection.getAllIDC();
        final Map<String, String> result = new HashMap<String, String>();
        for (final String idc : idcs) {
            try {
                LServerCallable<String> exporterStatusCallable = new LServerCallable<String>(OperationContext.OperationType.EXPORTER) {
                    @Override
                    public String call() throws Exception {
                        return server.exporterStatus(idc);
                    }
                };
                
                result.put(idc,
                        this.lconnection.getExporterRetryingCaller(ddlOperationTimeout, idc).withRetries(exporterStatusCallable));
            } catch (Throwable t) {
                throw new LindormException(t);
            }
        }
        return result;
    }

    /**
     * Sends the registration and then blocks in blockingAndWaitForSuccess, so it returns only when
     * all IDCs are done or throws.
     */
    public void registerLogConsumerAsync(final String userName, final ExporterConsumer consumer) throws LindormException {
        checkOpen();
        try {
            LServerCallable<Void> registerLogConsumerCallable = new LServerCallable<Void>(OperationContext.OperationType.EXPORTER) {
                @Override
                public Void call() throws Exception {
                    // A positive TTL selects the overload that sends the whole consumer; otherwise
                    // only its id and name are sent.
                    if (consumer.getTtl() > 0) {
                        server.registerLogConsumer(userName, consumer);
                    } else {
                        server.registerLogConsumer(userName, consumer.getConsumerId(),
                            consumer.getConsumerName());
                    }
                    return null;
                }
            };
            this.lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withRetries(registerLogConsumerCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }

        blockingAndWaitForSuccess(consumer.getConsumerId(), AsyncDDLType.REGISTER_CONSUMER, ddlOperationTimeout);

    }

    /**
     * Deadline is the start time plus the given value times 1000 ms, so 30 gives 30000 ms;
     * Integer.MAX_VALUE is used as milliseconds without scaling. Each round sleeps and then polls
     * the status.
     */
    private void blockingAndWaitForSuccess(String key, AsyncDDLType type, int blockTimeInSecond) throws LindormException {
        long startTime = System.currentTimeMillis();
        long blockTimeInMs = blockTimeInSecond;
        if (blockTimeInSecond != Integer.MAX_VALUE) {
            // Multiplied as long, so large values do not overflow.
            blockTimeInMs = (long) blockTimeInSecond * millisInSeconds;
        }
        long deadline = startTime + blockTimeInMs;

        // The loop ends on whichever comes first: the deadline passing, maxRetryDDL rounds, or a
        // status that reports zero undone.
        for (int i = 0; i < maxRetryDDL; i++) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                throw new LindormException("Timed out when waiting for table: " + key
                        + " to finish operation: " + type);
            }

            try {
                long sleepTime = ddlPause;
                // Rounds 0 to 60 sleep ddlPause and later rounds sleep ten times that. With 1000
                // and 300 retries, that is 61 rounds of 1 s and 239 rounds of 10 s, about 2451 s
                // of sleep if the deadline allows. Each sleep is capped at the remaining time so
                // it ends by the deadline.
                if (i > 60) {
                    sleepTime = ddlPause * 10;
                }
                sleepTime = (sleepTime < remaining ? sleepTime : remaining);
                Thread.sleep(sleepTime);
                Pair<Integer, Integer> status = getOperationStatus(key, type);
                // The first value is the number of undone IDCs and the second the total, as the
                // progress log shows.
                if (status.getFirst() == 0) {
                    return;
                }
                LOG.info("Progess of operation for : " + key + ", undone idcs : " + status.getFirst()
                         + " total idcs : " + status.getSecond());
            } catch (LindormException e) {
                LOG.warn("failed to get table status for " + key + ", operation type: " + type + ", Retry count : " + i,
                    e);
            }catch(InterruptedException e) {
                throw new LindormException("Interrupt while waiting for " + key + " ddl operation to finish ", e);
            }
        }
        // Reached only after maxRetryDDL rounds end without success or timeout; the message
        // carries the real elapsed time.
        throw new LindormException("Retry exhausted for table operation " + key + " Max wait time : "
                                   + (System.currentTimeMillis() - startTime));

    }

    /**
     * Asks the server, through the DDL retrying caller, how far the operation of this type for
     * this key has got.
     */
    private Pair<Integer, Integer> getOperationStatus(final String key, final AsyncDDLType type) throws LindormException {
        checkOpen();
        try {
            // The exception thrown here is caught just below and wrapped in another
            // LindormException.
            if(key==null||key.isEmpty()) {
                throw new LindormException("Key cann't be null or emtpy.");
            }
            LServerCallable<Pair<Integer, Integer>> getOperationStatusCallable = new LServerCallable<Pair<Integer, Integer>>(
                    OperationContext.OperationType.CHECKSTATE) {
                @Override
                public Pair<Integer, Integer> call() throws Exception {
                    return server.getExporterOperationStatus(key, type);
                }
            };
            return this.lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(
                getOperationStatusCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }
}
