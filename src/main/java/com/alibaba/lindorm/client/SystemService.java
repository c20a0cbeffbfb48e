/*
 * Exposes cluster administration as blocking client methods: group and table placement, split,
 * merge, flush, compaction, leader switching, master and zone lookups, configuration reads and
 * external cluster registration. Nearly every method builds an anonymous LServerCallable whose
 * call() invokes one method on the callable's server. It then hands that callable to one of two
 * inherited lconnection retrying callers: the DDL caller, keyed by systemOperationTimeout and
 * doAsUser, or the zone caller for a given IDC name. The group methods and the options-based
 * table-info lookup pass an existing LindormException through unchanged. Most other methods wrap
 * whatever was thrown, LindormException included, in a new LindormException.
 */
package com.alibaba.lindorm.client;

import com.alibaba.lindorm.client.core.LindormBasicService;
import com.alibaba.lindorm.client.core.ipc.LDServerAddress;
import com.alibaba.lindorm.client.core.ipc.LServerCallable;
import com.alibaba.lindorm.client.core.ipc.LindormTableInfo;
import com.alibaba.lindorm.client.core.ipc.OperationContext.OperationType;
import com.alibaba.lindorm.client.core.ipc.SyncState;
import com.alibaba.lindorm.client.core.meta.LDRegionLocation;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.TableNotFoundException;
import com.alibaba.lindorm.client.schema.LindormTableInfoOptions;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * System level service
 *
 */
public class SystemService extends LindormBasicService {

    /**
     * Shared by every instance built without a service name. getAndIncrement hands out 0, 1, 2 and
     * so on atomically, so concurrent constructors still get distinct names such as SystemService0
     * and SystemService1.
     */
    private static AtomicInteger systemServiceCount = new AtomicInteger(0);

    public SystemService(LindormClientConfig config) throws LindormException {
        super(config, "SystemService" + systemServiceCount.getAndIncrement());
    }

    /**
     * Lets the caller choose the service name. This path does not advance systemServiceCount.
     */
    public SystemService(LindormClientConfig config, String serviceName) throws LindormException {
        super(config, serviceName);
    }

    /**
     * Creates a group through the DDL caller under doAsUser. The mutating group calls use
     * withoutRetries, while the list and exists lookups further down use withRetries.
     */
    public void addGroup(final String groupName) throws LindormException {
        try {
            // OperationType.GROUP tags the callable. groupName is final so the anonymous class can
            // capture it.
            LServerCallable<Void> addGroupCallable = new LServerCallable<Void>(OperationType.GROUP) {
                @Override
                public Void call() throws Exception {
                    server.addGroup(groupName);
                    return null;
                }
            };

            // systemOperationTimeout, doAsUser and lconnection are inherited from
            // LindormBasicService. The result type is Void, so the returned value is discarded.
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(addGroupCallable);
        } catch (Throwable t) {
            // A LindormException from the caller or the server is rethrown as is, keeping its
            // concrete subtype. Anything else, Errors included since Throwable is caught, is
            // wrapped, so callers only handle LindormException.
            if (t instanceof LindormException) {
                throw (LindormException) t;
            }
            throw new LindormException(t);
        }
    }

    /**
     * Same shape as addGroup but deletes the named group. It also uses withoutRetries and passes
     * LindormException through unchanged.
     */
    public void removeGroup(final String groupName) throws LindormException {
        try {
            LServerCallable<Void> removeGroupCallable = new LServerCallable<Void>(OperationType.GROUP) {
                @Override
                public Void call() throws Exception {
                    server.removeGroup(groupName);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(removeGroupCallable);
        } catch (Throwable t) {
            if (t instanceof LindormException) {
                throw (LindormException) t;
            }
            throw new LindormException(t);
        }
    }

    /**
     * Reassigns the table to targetGroup. Here namespace and table stay separate arguments rather
     * than being joined with getFullname.
     */
    public void moveTable(final String namespace, final String table, final String targetGroup) throws LindormException {
        try {
            LServerCallable<Void> moveTableCallable = new LServerCallable<Void>(OperationType.GROUP) {
                @Override
                public Void call() throws Exception {
                    server.moveTable(namespace, table, targetGroup);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(moveTableCallable);
        } catch (Throwable t) {
            if (t instanceof LindormException) {
                throw (LindormException) t;
            }
            throw new LindormException(t);
        }
    }

    /**
     * The read-only group lookups from here to getGroupNameOfTable use withRetries instead of
     * withoutRetries on the same DDL caller.
     */
    public List<String> listTablesOfGroup(final String groupName) throws LindormException {
        try {
            LServerCallable<List<String>> listTablesOfGroupCallable = new LServerCallable<List<String>>(
                    OperationType.GROUP) {
                @Override
                public List<String> call() throws Exception {
                    return server.listTablesOfGroup(groupName);
                }
            };

            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                              .withRetries(listTablesOfGroupCallable);
        } catch (Throwable t) {
            if (t instanceof LindormException) {
                throw (LindormException) t;
            }
            throw new LindormException(t);
        }
    }

    /**
     * idc only chooses which zone's retrying caller runs the request; server.listServersOfGroup
     * receives just groupName. No doAsUser is passed on this path.
     */
    public List<String> listServersOfGroup(final String groupName, final String idc) throws LindormException {
        try {
            LServerCallable<List<String>> listServersOfGroup = new LServerCallable<List<String>>(OperationType.GROUP) {
                @Override
                public List<String> call() throws Exception {
                    return server.listServersOfGroup(groupName);
                }
            };

            return lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idc)
                              .withRetries(listServersOfGroup);
        } catch (Throwable t) {
            if (t instanceof LindormException) {
                throw (LindormException) t;
            }
            throw new LindormException(t);
        }
    }

    /**
     * Lists every group name the server reports, through the DDL caller with withRetries.
     */
    public List<String> listGroups() throws LindormException {
        try {
            LServerCallable<List<String>> listGroupsCallable = new LServerCallable<List<String>>(OperationType.GROUP) {
                @Override
                public List<String> call() throws Exception {
                    return server.listGroups();
                }
            };

            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(listGroupsCallable);
        } catch (Throwable t) {
            if (t instanceof LindormException) {
                throw (LindormException) t;
            }
            throw new LindormException(t);
        }
    }

    /**
     * The boxed Boolean from the caller is unboxed on return. A null result would throw
     * NullPointerException inside the try, and the catch wraps it as LindormException.
     */
    public boolean isGroupExists(final String groupName) throws LindormException {
        try {
            LServerCallable<Boolean> isGroupExistsCallable = new LServerCallable<Boolean>(OperationType.GROUP) {
                @Override
                public Boolean call() throws Exception {
                    return server.isGroupExists(groupName);
                }
            };

            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(isGroupExistsCallable);
        } catch (Throwable t) {
            if (t instanceof LindormException) {
                throw (LindormException) t;
            }
            throw new LindormException(t);
        }
    }

    /**
     * Returns whatever string the server reports for the namespace and table, without checking it.
     */
    public String getGroupNameOfTable(final String namespace, final String table) throws LindormException {
        try {
            LServerCallable<String> getGroupNameOfTableCallable = new LServerCallable<String>(OperationType.GROUP) {
                @Override
                public String call() throws Exception {
                    return server.getGroupNameOfTable(namespace, table);
                }
            };

            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(getGroupNameOfTableCallable);
        } catch (Throwable t) {
            if (t instanceof LindormException) {
                throw (LindormException) t;
            }
            throw new LindormException(t);
        }
    }

    /**
     * @deprecated use split(namespace, tableName, splitPoint) instead
     */
    @Deprecated
    public void split(final String tableName, final String splitPoint) throws IOException, InterruptedException {
        // tableName goes to the server as given, so the namespace overload relies on it already
        // holding the joined name. Any failure, LindormException included, is wrapped in a new
        // LindormException.
        try {
            // OperationType.SPLIT tags this callable, and splitPoint travels as a String in this
            // overload.
            LServerCallable<Void> splitCallable = new LServerCallable<Void>(OperationType.SPLIT) {
                @Override
                public Void call() throws Exception {
                    server.split(tableName, splitPoint);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(splitCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Names the table "ns.t", as the flush, compact and majorCompact overloads do.
     */
    public void split(String namespace, String tableName, final String splitPoint) throws IOException, InterruptedException {
        String tableFullName = getFullname(namespace, tableName);
        // Delegates to the deprecated two-argument split after joining, so both paths share one
        // callable and one exception wrapping.
        split(tableFullName, splitPoint);
    }

    /**
     * Unlike split, the target may be a table or a region name and the split point is raw bytes.
     * The request goes through the caller for the given zone instead of the DDL caller with
     * doAsUser.
     */
    public void splitTableOrRegion(final String tableNameOrRegionName, final byte[] splitPoint, final String idc) throws IOException,
                                                                                                                 InterruptedException {
        try {
            LServerCallable<Void> splitCallable = new LServerCallable<Void>(OperationType.SPLIT) {
                @Override
                public Void call() throws Exception {
                    server.split(tableNameOrRegionName, splitPoint);
                    return null;
                }
            };

            lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idc).withoutRetries(splitCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Passes the five integers to the server untouched. No range checks happen here, so zero or
     * negative values reach the server as given.
     */
    @Deprecated
    public void mergeTable(final String tableName, final int tableMinimumRegion, final int tableDaysThreshold,
                           final int tableMinimumRegionAfterMerge, final int regionSizeLimit, final int maximumRegionAction) throws IOException {
        try {
            LServerCallable<Void> mergeTableCallable = new LServerCallable<Void>(OperationType.MERGE) {
                @Override
                public Void call() throws Exception {
                    server.mergeTable(tableName,
                            tableMinimumRegion,
                            tableDaysThreshold,
                            tableMinimumRegionAfterMerge,
                            regionSizeLimit,
                            maximumRegionAction);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(mergeTableCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Deprecated
    public void mergeTable(String namespace, String tableName, final int tableMinimumRegion, final int tableDaysThreshold,
                           final int tableMinimumRegionAfterMerge, final int regionSizeLimit, final int maximumRegionAction) throws IOException {
        // Builds namespace.tableName and defers to the name-only mergeTable, keeping the argument
        // order identical.
        String tableFullName = getFullname(namespace, tableName);
        mergeTable(tableFullName,
                tableMinimumRegion,
                tableDaysThreshold,
                tableMinimumRegionAfterMerge,
                regionSizeLimit,
                maximumRegionAction);
    }

    /**
     * Asks the server to merge two regions of tableName, named by their encoded names. The request
     * is routed through the zone caller for idc and tagged OperationType.MERGE.
     */
    public void mergeRegions(final String tableName, final String region1EncodedName, final String region2EncodedName,
                             final String idc) throws IOException {
        try {
            LServerCallable<Void> splitTableCallable = new LServerCallable<Void>(OperationType.MERGE) {
                @Override
                public Void call() throws Exception {
                    server.mergeRegions(tableName, region1EncodedName, region2EncodedName);
                    return null;
                }
            };

            lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idc).withoutRetries(splitTableCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * tableOrRegionFullName may be a table's joined name or a region name; the server resolves
     * which. The zone caller for idc carries the request.
     */
    public void flush(final String tableOrRegionFullName, final String idc) throws LindormException {
        try {
            LServerCallable<Void> flushCallable = new LServerCallable<Void>(OperationType.FLUSH) {
                @Override
                public Void call() throws Exception {
                    server.flush(tableOrRegionFullName);
                    return null;
                }
            };
            lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idc).withoutRetries(flushCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * For example, namespace "ns", table "t" and idc "z1" flush "ns.t" in zone z1.
     */
    public void flush(String namespace, String tableName, final String idc) throws LindormException {
        String fullTableName = getFullname(namespace, tableName);
        flush(fullTableName, idc);
    }

    /**
     * Tagged OperationType.COMPACT like majorCompact, so between the two only the server method
     * differs.
     */
    public void compact(final String tableOrRegionFullName, final String idc) throws LindormException {
        try {
            LServerCallable<Void> compactCallable = new LServerCallable<Void>(OperationType.COMPACT) {
                @Override
                public Void call() throws Exception {
                    server.compact(tableOrRegionFullName);
                    return null;
                }
            };

            lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idc).withoutRetries(compactCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Joins namespace and table as in the flush overload before delegating.
     */
    public void compact(String namespace, String tableName, final String idc) throws LindormException {
        String fullTableName = getFullname(namespace, tableName);
        compact(fullTableName, idc);
    }

    /**
     * Same routing and wrapping as compact, but calls server.majorCompact.
     */
    public void majorCompact(final String tableOrRegionFullName, final String idc) throws LindormException {
        try {
            LServerCallable<Void> compactCallable = new LServerCallable<Void>(OperationType.COMPACT) {
                @Override
                public Void call() throws Exception {
                    server.majorCompact(tableOrRegionFullName);
                    return null;
                }
            };

            lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idc).withoutRetries(compactCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Joins namespace and table before delegating to the name-based majorCompact.
     */
    public void majorCompact(String namespace, String tableName, final String idc) throws LindormException {
        String fullTableName = getFullname(namespace, tableName);
        majorCompact(fullTableName, idc);
    }

    /**
     * Returns the server's estimate for the full table name. The Long is unboxed to long, so a
     * null from the server surfaces as a wrapped NullPointerException.
     */
    public long estimateRowCount(final String tableFullName, final String idc) throws LindormException {
        try {
            LServerCallable<Long> rowCountCallable = new LServerCallable<Long>(OperationType.SYSTEM) {
                @Override
                public Long call() throws Exception {
                    return server.estimateRowCount(tableFullName);
                }
            };

            return lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idc)
                              .withoutRetries(rowCountCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * The argument order is idc then encodedName, the reverse of estimateRowCount. The region is
     * identified only by its encoded name.
     */
    public long estimateRegionRowCount(final String idc, final String encodedName) throws LindormException {
        try {
            LServerCallable<Long> rowCountCallable = new LServerCallable<Long>(OperationType.SYSTEM) {
                @Override
                public Long call() throws Exception {
                    return server.estimateRegionRowCount(encodedName);
                }
            };

            return lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idc)
                              .withoutRetries(rowCountCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Parses a decimal, octal or hexadecimal string into a 64-bit pattern, so magnitudes up to
     * 2^64 - 1 fit. It needs no instance and makes no server call. A null str throws
     * NullPointerException at the first startsWith.
     */
    static public long parseUnsignedLong(String str) {
        // pos marks where the digits begin after an optional sign and radix prefix.
        int pos = 0;
        int radix = 10;
        boolean negate = false;

        // A leading minus is consumed first, so prefixes are looked for after it. For example,
        // "-0x10" skips to "10", parses it in base 16 as 16, and yields -16.
        if (str.startsWith("-")) {
            negate = true;
            pos = 1;
        }

        // Both 0x and 0X select base 16 and skip two characters: "0x1F" parses "1F" as 31. This
        // check runs before the octal one, so a hex prefix is never read as octal.
        if (str.startsWith("0x", pos) || str.startsWith("0X", pos)) {
            radix = 16;
            pos += 2;
        } else if (str.startsWith("#", pos)) {
            radix = 16;
            pos++;
        } else if (str.startsWith("0", pos) && str.length() > pos + 1) {
            radix = 8;
            pos++;
        }

        // BigInteger accepts values wider than a long. An empty remainder, as in "-" or "0x",
        // throws NumberFormatException, and so does a digit invalid for the radix, as in "09",
        // whose "9" is read in base 8.
        BigInteger value = new BigInteger(str.substring(pos), radix);

        // Negation happens on the arbitrary-precision value, before any truncation.
        value = negate ? value.negate() : value;

        // longValue keeps only the low 64 bits. "0xFFFFFFFFFFFFFFFF" returns -1, and
        // "18446744073709551616" (2^64) returns 0, so the result is the two's-complement bit
        // pattern of the parsed value.
        return value.longValue();
    }

    /**
     * Turns off splitting for the table through the DDL caller. enableSplit below shares the same
     * call path, so the pair differ only in the server method.
     */
    public void disableSplit(final String namespace, final String table) throws LindormException {
        try {
            LServerCallable<Void> disableSplitCallable = new LServerCallable<Void>(OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    server.disableSplit(namespace, table);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(disableSplitCallable);
        } catch (Throwable t) {

            throw new LindormException(t);
        }
    }

    /**
     * Inverse of disableSplit, with identical routing, tagging and exception wrapping.
     */
    public void enableSplit(final String namespace, final String table) throws LindormException {
        try {
            LServerCallable<Void> enableSplitCallable = new LServerCallable<Void>(OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    server.enableSplit(namespace, table);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(enableSplitCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Turns off merging for the table through the DDL caller with withoutRetries. enableMerge
     * below mirrors it.
     */
    public void disableMerge(final String namespace, final String table) throws LindormException {
        try {
            LServerCallable<Void> disableMergeCallable = new LServerCallable<Void>(OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    server.disableMerge(namespace, table);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(disableMergeCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Inverse of disableMerge, differing only in the server method called.
     */
    public void enableMerge(final String namespace, final String table) throws LindormException {
        try {
            LServerCallable<Void> enableMergeCallable = new LServerCallable<Void>(OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    server.enableMerge(namespace, table);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(enableMergeCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Uses the DDL caller rather than a zone caller even though zones are named. idc, destIdc and
     * skipSync are forwarded untouched.
     */
    public void switchRegionLeader(final String regionName, final String idc, final String destIdc, final boolean skipSync) throws LindormException {
        try {
            LServerCallable<Void> failoverCallable = new LServerCallable<Void>(OperationType.LEADERSWITCH) {
                @Override
                public Void call() throws Exception {
                    // regionName is converted with Bytes.toBytes because the server method takes
                    // the region as bytes.
                    server.switchRegionLeader(Bytes.toBytes(regionName), idc, destIdc, skipSync);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(failoverCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Unlike switchRegionLeader, regionName stays a String here and tableName is sent too. The
     * zone name reported by the server is returned as is.
     */
    public String getRegionLeadingZone(final String tableName, final String idc, final String regionName) throws LindormException {
        try {
            LServerCallable<String> failoverCallable = new LServerCallable<String>(OperationType.LEADERSWITCH) {
                @Override
                public String call() throws Exception {
                    return server.getRegionLeadingZone(tableName, idc, regionName);
                }
            };

            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(failoverCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Table-wide form of the leader switch, naming namespace and table separately and routed
     * through the DDL caller.
     */
    public void switchTableLeader(final String namespace, final String table, final String srcIdc, final String destIdc, final boolean skipSync)
                                                                                                                                               throws LindormException {
        try {
            LServerCallable<Void> failoverCallable = new LServerCallable<Void>(OperationType.LEADERSWITCH) {
                @Override
                public Void call() throws Exception {
                    server.switchTableLeader(namespace, table, srcIdc, destIdc, skipSync);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(failoverCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Switches leadership from srcIdc to destIdc for the whole zone pair, forwarding skipSync as
     * given.
     */
    public void switchLeadingZone(final String srcIdc, final String destIdc, final boolean skipSync) throws LindormException {
        try {
            LServerCallable<Void> failoverCallable = new LServerCallable<Void>(OperationType.LEADERSWITCH) {
                @Override
                public Void call() throws Exception {
                    server.switchLeadingZone(srcIdc, destIdc, skipSync);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(failoverCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Tagged OperationType.LEADERSWITCH like the leader-switch calls, and also sent through
     * withoutRetries on the DDL caller.
     */
    public void balanceTable(final String namespace, final String tableName) throws LindormException {
        try {
            LServerCallable<Void> failoverCallable = new LServerCallable<Void>(OperationType.LEADERSWITCH) {
                @Override
                public Void call() throws Exception {
                    server.balanceTable(namespace, tableName);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(failoverCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Converts regionName to bytes like switchRegionLeader and returns the server's state string
     * unchanged.
     */
    public String getAuthState(final String regionName) throws LindormException {
        try {
            LServerCallable<String> getAuthStateCallbale = new LServerCallable<String>(OperationType.LEADERSWITCH) {
                @Override
                public String call() throws Exception {
                    return server.getAuthState(Bytes.toBytes(regionName));
                }
            };

            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(getAuthStateCallbale);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * The master and server lookups from here through getActiveLDServers all use the DDL caller
     * with withoutRetries and return the server's objects directly.
     */
    public LDServerAddress getActiveGlobalMaster() throws LindormException {
        try {
            LServerCallable<LDServerAddress> callable = new LServerCallable<LDServerAddress>(OperationType.SYSTEM) {
                @Override
                public LDServerAddress call() throws Exception {
                    return server.getActiveGlobalMaster();
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    public List<LDServerAddress> getBackUpGlobalMaster() throws LindormException {
        try {
            LServerCallable<List<LDServerAddress>> callable = new LServerCallable<List<LDServerAddress>>(
                    OperationType.SYSTEM) {
                @Override
                public List<LDServerAddress> call() throws Exception {
                    return server.getBackUpGlobalMaster();
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * idc tells the server which zone's backup masters to list. It does not pick the caller, which
     * stays the DDL one.
     */
    public List<LDServerAddress> getBackUpLocalMaster(final String idc) throws LindormException {
        try {
            LServerCallable<List<LDServerAddress>> callable = new LServerCallable<List<LDServerAddress>>(
                    OperationType.SYSTEM) {
                @Override
                public List<LDServerAddress> call() throws Exception {
                    return server.getBackUpLocalMaster(idc);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    public List<LDServerAddress> getActiveLocalMasters() throws LindormException {
        try {
            LServerCallable<List<LDServerAddress>> callable = new LServerCallable<List<LDServerAddress>>(
                    OperationType.SYSTEM) {
                @Override
                public List<LDServerAddress> call() throws Exception {
                    return server.getActiveLocalMasters();
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * idcName is only a server argument here. Routing still goes through the DDL caller with
     * doAsUser.
     */
    public List<LDServerAddress> getActiveLDServers(final String idcName) throws LindormException {
        try {
            LServerCallable<List<LDServerAddress>> callable = new LServerCallable<List<LDServerAddress>>(
                    OperationType.SYSTEM) {
                @Override
                public List<LDServerAddress> call() throws Exception {
                    return server.getActiveLDServers(idcName);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Defaults canonicalHostName to false, which makes the callable use the server's one-argument
     * getZoneFSConfiguration.
     */
    public Map<String, String> getZoneFSConfiguration(final String idcName) throws LindormException {
        return getZoneFSConfiguration(idcName, false);
    }

    public Map<String, String> getZoneFSConfiguration(final String idcName,
                                                      final boolean canonicalHostName) throws LindormException {
        try {
            LServerCallable<Map<String, String>> callable = new LServerCallable<Map<String, String>>(
                    OperationType.SYSTEM) {
                @Override
                public Map<String, String> call() throws Exception {
                    List<Pair<String, String>> fsConfs;
                    // true calls the two-argument server overload with a literal true. false calls
                    // the one-argument overload rather than passing false, so the two branches
                    // reach different server methods.
                    if (canonicalHostName) {
                        fsConfs = server.getZoneFSConfiguration(idcName, true);
                    } else {
                        fsConfs = server.getZoneFSConfiguration(idcName);
                    }

                    // Pairs are copied into a new HashMap. A repeated key keeps the last pair's
                    // value, and the server's order is not kept. A null list would make the loop
                    // throw NullPointerException, which the outer catch wraps.
                    Map<String, String> config = new HashMap<String, String>();
                    for (Pair<String, String> pair : fsConfs) {
                        config.put(pair.getFirst(), pair.getSecond());
                    }
                    return config;
                }
            };
            // idcName both names the zone to the server and chooses the zone caller.
            return lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idcName)
                              .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Unlike getZoneFSConfiguration, canonicalHostName is forwarded directly to a single server
     * overload. The pairs become a map under the same last-key-wins rule.
     */
    public Map<String, String> getZoneConfiguration(final String idcName,
                                                    final boolean canonicalHostName) throws LindormException {
        try {
            LServerCallable<Map<String, String>> callable = new LServerCallable<Map<String, String>>(
                    OperationType.SYSTEM) {
                @Override
                public Map<String, String> call() throws Exception {
                    List<Pair<String, String>> fsConf = server.getZoneConfiguration(idcName, canonicalHostName);

                    Map<String, String> config = new HashMap<String, String>();
                    for (Pair<String, String> pair : fsConf) {
                        config.put(pair.getFirst(), pair.getSecond());
                    }

                    return config;
                }
            };
            return lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idcName)
                              .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Same pair-to-map conversion as the zone configuration calls, with no host-name option.
     */
    public Map<String, String> getLTSConfiguration(final String idcName) throws LindormException {
        try {
            LServerCallable<Map<String, String>> callable = new LServerCallable<Map<String, String>>(
                    OperationType.SYSTEM) {
                @Override
                public Map<String, String> call() throws Exception {
                    List<Pair<String, String>> bulkLoadConf = server.getLTSConfiguration(idcName);

                    Map<String, String> config = new HashMap<String, String>();
                    for (Pair<String, String> pair : bulkLoadConf) {
                        config.put(pair.getFirst(), pair.getSecond());
                    }
                    return config;
                }
            };
            return lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idcName)
                              .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Answers from the connection's own zone list without building a callable. No
     * systemOperationTimeout is passed, and nothing is wrapped in LindormException here.
     */
    public List<String> listZones() {
        return lconnection.getAllIDC();
    }

    /**
     * Lists the region locations of namespace.tableName in zone idcName, through the zone caller
     * bounded by systemOperationTimeout.
     */
    public List<LDRegionLocation> getZoneTableRegionLocations(final String idcName,
                                                              final String namespace,
                                                              final String tableName) throws IOException {
        try {
            LServerCallable<List<LDRegionLocation>> callable = new LServerCallable<List<LDRegionLocation>>(
                    OperationType.SYSTEM) {
                @Override
                public List<LDRegionLocation> call() throws Exception {
                    return server.getZoneTableRegionLocations(idcName, namespace, tableName);
                }
            };
            return lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idcName)
                              .withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Key-range overload: startKey and endKey are forwarded unchecked. This call is bounded by the
     * inherited operationTimeout instead of systemOperationTimeout.
     */
    public List<LDRegionLocation> getZoneTableRegionLocations(final String idcName,
                                                              final String namespace,
                                                              final String tableName,
                                                              final byte[] startKey,
                                                              final byte[] endKey) throws IOException {
        try {
            LServerCallable<List<LDRegionLocation>> callable = new LServerCallable<List<LDRegionLocation>>(
                    OperationType.SYSTEM) {
                @Override
                public List<LDRegionLocation> call() throws Exception {
                    return server.getZoneTableRegionLocations(idcName, namespace, tableName, startKey, endKey);
                }
            };
            return lconnection.getIdcSpecifiedRetryingCaller(operationTimeout, idcName).withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * get sync time for replica-consensus
     */
    public SyncState getReplicaconsensusSyncTime() throws IOException {
        // Returns the server's SyncState without further checks. The DDL caller is used because no
        // zone is named.
        try {
            LServerCallable<SyncState> callable = new LServerCallable<SyncState>(OperationType.SYSTEM) {
                @Override
                public SyncState call() throws Exception {
                    return server.getReplicaconsensusSyncTime();
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * get sync time for replica-consensus
     * 
     * @return sync time
     */
    public Long getReplicaconsensusSyncTime(final String srcIdc, final String sinkIdc) throws IOException {
        // Pair form for one source and one sink zone, still routed through the DDL caller. The
        // return type stays boxed, so a null Long from the server is returned as is.
        try {
            LServerCallable<Long> callable = new LServerCallable<Long>(OperationType.SYSTEM) {
                @Override
                public Long call() throws Exception {
                    return server.getReplicaconsensusSyncTime(srcIdc, sinkIdc);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Moves the region with this encodedName to dest within zone idcName. Unlike the other
     * mutating calls in this class, it goes through withRetries.
     */
    public void moveRegionLocation(final String idcName, final byte[] encodedName, final LDServerAddress dest)
                                                                                                              throws IOException {
        try {
            LServerCallable<Void> callable = new LServerCallable<Void>(OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    server.moveRegionLocation(idcName, encodedName, dest);
                    return null;
                }
            };
            lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idcName).withRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * familyPaths holds byte[] and String pairs that go to server.bulkLoadLDFiles unchanged. The
     * server's Boolean is unboxed on return, so a null would surface as a wrapped
     * NullPointerException.
     */
    public boolean bulkLoadLdFiles(final String idcName, final String namespace, final String tableName,
                                   final byte[] startKey, final List<Pair<byte[], String>> familyPaths)
                                                                                                       throws IOException {
        try {
            LServerCallable<Boolean> callable = new LServerCallable<Boolean>(OperationType.SYSTEM) {
                @Override
                public Boolean call() throws Exception {
                    return server.bulkLoadLDFiles(idcName, namespace, tableName, startKey, familyPaths);
                }
            };
            return lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idcName).withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * @deprecated use getLindormTableInfo(LindormTableInfoOptions option)
     */
    @Deprecated
    public LindormTableInfo getLindormTableInfo(final String idcName, final String namespace, final String tableName)
                                                                                                                     throws IOException {
        // Uses the zone caller for idcName in every case. The options-based overload instead falls
        // back to the DDL caller when no zone is set.
        try {
            LServerCallable<LindormTableInfo> callable = new LServerCallable<LindormTableInfo>(OperationType.SYSTEM) {
                @Override
                public LindormTableInfo call() throws Exception {
                    return server.getLindormTableInfo(idcName, namespace, tableName);
                }
            };
            return lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idcName).withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Rejects options whose namespace or table name is null or empty before any server call. A
     * null options object fails with NullPointerException at the first getter.
     */
    private void validateTableInfoOptions(LindormTableInfoOptions tableInfoOptions) throws LindormException {
        if (StringUtils.isNullOrEmpty(tableInfoOptions.getNamespace())) {
            throw new LindormException("Get table info failed, namespace is null");
        }

        if (StringUtils.isNullOrEmpty(tableInfoOptions.getTableName())) {
            throw new LindormException("Get table info failed, tableName is null");
        }
    }

    public LindormTableInfo getLindormTableInfo(final LindormTableInfoOptions tableInfoOptions)
                                                                                               throws TableNotFoundException,
                                                                                               LindormException {
        try {
            // Validation runs inside the try, so its LindormException passes through unchanged,
            // while a NullPointerException from null options is wrapped.
            validateTableInfoOptions(tableInfoOptions);
            LServerCallable<LindormTableInfo> callable = new LServerCallable<LindormTableInfo>(OperationType.SYSTEM) {
                @Override
                public LindormTableInfo call() throws Exception {
                    return server.getLindormTableInfo(tableInfoOptions);
                }
            };

            // A null or empty zone name selects the DDL caller with doAsUser. Any other value,
            // such as "z1", selects that zone's caller.
            String idcName = tableInfoOptions.getIdcName();
            if(StringUtils.isNullOrEmpty(idcName)){
                return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(callable);
            }else {
                return lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idcName).withoutRetries(callable);
            }
        } catch (TableNotFoundException t) {
            // TableNotFoundException is caught first so a missing table keeps its specific type.
            // Other LindormExceptions also pass through, and only other throwables are wrapped.
            throw t;
        } catch (LindormException t) {
            throw t;
        } catch (Throwable e) {
            throw new LindormException(e);
        }
    }

    /**
     * Registers an external cluster under lindormSourceName, which the shorter overloads pass as
     * null. ltsClusterkey and lindormSeedServer must be non-null and non-empty.
     */
    public void registerBDSCluster(final String lindormSourceName, final String ltsClusterkey, final String lindormSeedServer,
                                  final String username, final String password) throws IOException {
        try {
            // The check throws IOException inside the try, so callers receive a LindormException
            // built from that IOException, not the IOException itself.
            if ((null == ltsClusterkey) || ltsClusterkey.isEmpty() || (null == lindormSeedServer)
                || lindormSeedServer.isEmpty()) {
                throw new IOException("Illegal arguments, ltsClusterkey:" + ltsClusterkey + ", lindormSeedServer:"
                                      + lindormSeedServer);
            }

            LServerCallable<Void> callable = new LServerCallable<Void>(OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    // username and password are forwarded as given, which may be null or empty.
                    server.registerBDSCluster(lindormSourceName, ltsClusterkey, lindormSeedServer, username, password);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    public void registerBDSCluster(final String bdsClusterkey, final String lindormSeedServer, final String username, final String password) throws IOException {
        // Source-less form: forwards null as the source name and passes the credentials through.
        registerBDSCluster(null, bdsClusterkey, lindormSeedServer, username, password);
    }

    public void registerBDSCluster(final String bdsClusterkey, final String lindormSeedServer) throws IOException {
        // Credential-less form: sends empty strings, not null, for username and password, along
        // with a null source name.
        registerBDSCluster(null, bdsClusterkey, lindormSeedServer, "", "");
    }

    /**
     * No argument checks happen here; both strings, possibly null, go straight to the server
     * through the DDL caller.
     */
    public void registerSolrCluster(final String solrSourceName, final String solrConnectionStr) throws IOException {
        try {
            LServerCallable<Void> callable = new LServerCallable<Void>(OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    server.registerSolrCluster(solrSourceName, solrConnectionStr);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    public void registerSolrCluster(final String solrSourceName) throws IOException {
        // The single argument is passed in the solrConnectionStr position, with null as the source
        // name.
        registerSolrCluster(null, solrSourceName);
    }

    /**
     * Forwards the source name, connection string and credentials unchecked, with the same DDL
     * routing and wrapping as the other register calls.
     */
    public void registerESCluster(final String esSourceName, final String esConnectionStr, final String userName, final String password) throws IOException {
        try {
            LServerCallable<Void> callable = new LServerCallable<Void>(OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    server.registerESCluster(esSourceName, esConnectionStr, userName, password);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    public void registerESCluster(final String esConnectionStr, final String userName, final String password) throws IOException {
        // Passes null as the source name and keeps the other three arguments in order.
        registerESCluster(null, esConnectionStr, userName, password);
    }

    /**
     * Unregister the solr cluster, force = true:clean the remote metadata while false only remove
     * the local record
     *
     * @param force
     * @throws IOException
     */
    public void unregisterSolrCluster(final boolean force) throws IOException {
        // Delegates with a null source name, so both forms reach the same server call.
        unregisterSolrCluster(force, null);
    }

    /**
     * force and solrSourceName are forwarded unchanged via the DDL caller with withoutRetries.
     */
    public void unregisterSolrCluster(final boolean force, final String solrSourceName) throws IOException {
        try {
            LServerCallable<Void> callable = new LServerCallable<Void>(OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    server.unregisterSolrCluster(force, solrSourceName);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * unregister the es cluster, force = true:clean the remote metadata while false only remove the
     * local record
     *
     * @param force
     * @throws IOException
     */
    public void unregisterESCluster(final boolean force) throws IOException {
        // Has no source-name parameter, unlike the Solr and BDS unregister calls. force is sent as
        // given.
        try {
            LServerCallable<Void> callable = new LServerCallable<Void>(OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    server.unregisterESCluster(force);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Unregister the BDS cluster of default BDS source, force = true: clean the remote metadata
     * while false only remove the local record
     * 
     * @param force
     * @throws IOException
     */
    public void unregisterBDSCluster(final boolean force) throws IOException {
        // Delegates with a null source name to the two-argument form.
        unregisterBDSCluster(force, null);
    }

    /**
     * Unregister the BDS cluster of the specified BDS source, force = true: clean the remote
     * metadata while false only remove the local record
     * 
     * @param force
     * @throws IOException
     */
    public void unregisterBDSCluster(final boolean force, final String sourceName) throws IOException {
        // Same DDL caller and exception wrapping as unregisterSolrCluster. A null sourceName
        // arrives from the one-argument form.
        try {
            LServerCallable<Void> callable = new LServerCallable<Void>(OperationType.SYSTEM) {
                @Override
                public Void call() throws Exception {
                    server.unregisterBDSCluster(force, sourceName);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withoutRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Joins with a single dot and no escaping: "ns" and "t" give "ns.t", and a null namespace
     * gives "null.t". A dot inside either part is kept, so the joined name cannot be split back
     * uniquely.
     */
    private String getFullname(String namespace, String logicName) {
        return namespace + "." + logicName;
    }
}
