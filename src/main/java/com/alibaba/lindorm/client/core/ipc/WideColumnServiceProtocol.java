/*
 * Declares the wide-column RPC calls a client sends to the server, tagged with a protocol VERSION.
 * Every data call pairs a request object (get, put, delete, append, increment, scan or coprocessor
 * exec) with a WOperation argument. All calls except scan return a WMutationResult, including the
 * reads exists, get and batchGet. The check-and-* calls name one cell by row, family and qualifier
 * and pass a value to compare before the put, delete or row mutations are applied. The external
 * index calls take namespace and table name strings instead of request objects.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.meta.ExternalIndexConfig;
import com.alibaba.lindorm.client.core.meta.ExternalIndexField;
import com.alibaba.lindorm.client.core.widecolumnservice.WAppend;
import com.alibaba.lindorm.client.core.widecolumnservice.WDelete;
import com.alibaba.lindorm.client.core.widecolumnservice.WExec;
import com.alibaba.lindorm.client.core.widecolumnservice.WGet;
import com.alibaba.lindorm.client.core.widecolumnservice.WIncrement;
import com.alibaba.lindorm.client.core.widecolumnservice.WMutationResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WOperation;
import com.alibaba.lindorm.client.core.widecolumnservice.WPartialResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WPut;
import com.alibaba.lindorm.client.core.widecolumnservice.WRowMutations;
import com.alibaba.lindorm.client.core.widecolumnservice.WScan;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WCompareFilter;

import java.io.IOException;
import java.util.List;

/**
 * 负责与ldserver端通讯，是宽表相关的协议定义
 */
public interface WideColumnServiceProtocol {
    /** 协议版本号 */
    public static final long VERSION = 29L;

    /**
     * Returns the same WMutationResult type as the write calls.
     */
    WMutationResult exists(WGet get, WOperation operation) throws IOException;

    WMutationResult get(WGet get, WOperation operation) throws IOException;

    /**
     * Takes the whole list of gets in one call and returns a single WMutationResult for all of
     * them.
     */
    WMutationResult batchGet(List<WGet> gets, WOperation operation) throws IOException;

    WMutationResult put(WPut put, WOperation operation) throws IOException;

    /**
     * One call carries the whole list of puts and yields a single WMutationResult.
     */
    WMutationResult batchPut(List<WPut> puts, WOperation operation) throws IOException;

    /**
     * The only call here that returns a WPartialResult instead of a WMutationResult.
     */
    WPartialResult scan(WScan scan, WOperation operation) throws IOException;

    /**
     * Overload without a CompareOp: only the cell coordinates, the value and the put are passed.
     */
    WMutationResult checkAndPut(byte[] row, byte[] family, byte[] qualifier, byte[] value,
                                WPut put, WOperation operation)
                                                               throws IOException;

    /**
     * The compareOp chooses how the cell named by row, family and qualifier is compared with value
     * before the put.
     */
    WMutationResult checkAndPut(byte[] row, byte[] family, byte[] qualifier,
                                WCompareFilter.CompareOp compareOp, byte[] value, WPut put,
                                WOperation operation) throws IOException;

    /**
     * Single-delete call; batchDelete below sends a list in one call.
     */
    WMutationResult delete(WDelete delete, WOperation operation) throws IOException;

    /**
     * Like batchPut, the whole list is sent in one call and answered with one WMutationResult.
     */
    WMutationResult batchDelete(List<WDelete> deletes, WOperation operation) throws IOException;

    /**
     * Delete counterpart of the checkAndPut overload that takes no CompareOp.
     */
    WMutationResult checkAndDelete(byte[] row, byte[] family, byte[] qualifier, byte[] value,
                                   WDelete delete, WOperation operation)
                                                                        throws IOException;

    /**
     * Delete counterpart of the checkAndPut overload that takes a CompareOp.
     */
    WMutationResult checkAndDelete(byte[] row, byte[] family, byte[] qualifier,
                                   WCompareFilter.CompareOp compareOp, byte[] value, WDelete delete,
                                   WOperation operation)
                                   throws IOException;

    /**
     * Same cell check as checkAndPut and checkAndDelete, but the payload is a WRowMutations
     * instead of a single put or delete.
     */
    WMutationResult checkAndMutate(byte[] row, byte[] family, byte[] qualifier,
                                   WCompareFilter.CompareOp compareOp, byte[] value, WRowMutations rowMutations,
                                   WOperation operation)
                                   throws IOException;

    /**
     * Single append; batchAppend below sends a list in one call.
     */
    WMutationResult append(WAppend append, WOperation operation) throws IOException;

    /**
     * Whole list of appends in one call with one combined WMutationResult.
     */
    WMutationResult batchAppend(List<WAppend> appends, WOperation operation) throws IOException;

    /**
     * Single increment; batchIncrement below is the list form.
     */
    WMutationResult increment(WIncrement increment, WOperation operation) throws IOException;

    /**
     * Whole list of increments in one call with one combined WMutationResult.
     */
    WMutationResult batchIncrement(List<WIncrement> increments, WOperation operation)
                                                                                    throws IOException;

    // 创建外型索引
    void addExternalIndex(String namespace, String tableName, ExternalIndexConfig config,
                          List<ExternalIndexField> externalIndexFields) throws IOException;

    // 删除外型索引
    void removeExternalIndex(String namespace, String tableName, List<String> indexNames)
                                                                                        throws IOException;

    // 创建某类表存量数据的索引（全量）
    void buildExternalIndex(String namespace, String tableName) throws IOException;

    // 停止创建全量索引
    void cancelBuildExternalIndex(String namespace, String tableName) throws IOException;

    // 执行协处理器
    WMutationResult execCoprocessor(WExec wExec, WOperation operation) throws IOException;

    // 查看索引信息
    String describeExternalIndex(String namespace, String tableName) throws IOException;

    // 修改索引
    void alterExternalIndex(String namespace, String tableName, String indexName)
                                                                                 throws IOException;

}
