package com.alibaba.lindorm.client;

import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exporter.ExporterConsumer;
import com.alibaba.lindorm.client.exporter.ExporterLogFile;
import com.alibaba.lindorm.client.exporter.FileSystemInfo;
import com.alibaba.lindorm.client.exporter.LindormIdc;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 订阅和消费增量数据接口，对用户开放
 */
public interface ExporterService {

    /**
     * 注册数据表变更日志(BinLog)的消费者，成功后返回Consumer信息。(内部会将消费位点设置在首部)
     * @param tableName 用户所要指定订阅的表
     * @param consumerName 指定消费者名字
     * @return ExporterConsumer 消费者信息
     * @throws IOException
     */
    ExporterConsumer registerLogConsumer(String tableName, String consumerName) throws IOException;

    /**
     * 注册数据表变更日志(BinLog)的消费者，成功后返回Consumer信息。<br/>
     * (内部会将消费位点设置在Filter.timeMillis，如果timeMillis早于首部位点，consumer无法消费到timeMillis的数据)<br/>
     * @param tableName 用户所要指定订阅的表
     * @param consumerName 指定消费者名字
     * @param startSequenceId 消费者从指定位点开始消费。格式为yyyyMMddHHmmssfff,如20190410173300000
     * @return ExporterConsumer 消费者信息
     * @throws IOException
     */
    ExporterConsumer registerLogConsumer(String tableName, String consumerName,
                                         String startSequenceId) throws IOException;

    /**
     * 注册数据表变更日志(BinLog)的消费者
     * @param tableName 用户所要指定订阅的表
     * @param consumer ExporterConsumer不包含startTimestamp为位点
     * @return ExporterConsumer 消费者信息
     * @throws IOException
     */
    ExporterConsumer registerLogConsumer(String tableName, ExporterConsumer consumer)
                                                                                      throws IOException;

    /**
     * 取消注册consumerName的消费者，或者取消function
     * @param tableName 用户所要指定订阅的表
     * @param consumerName 指定消费者名字
     * @throws LindormException lindorm 相关异常
     */
    void unregisterLogConsumer(String tableName, String consumerName) throws LindormException;

    /**
     * 列出当前所有的Consumer
     * @return 所有的Consumer
     * @throws LindormException
     */
    List<ExporterConsumer> listConsumers() throws LindormException;

    /**
     *
     * @param consumerName 指定消费者名字
     * @param tableName 用户所要指定订阅的表, 不指定则变为所有表
     * @return 获取所有此consumer拥有的文件
     * @throws IOException
     */
    @Deprecated
    List<ExporterLogFile> getAllLogs(String consumerName, String tableName) throws IOException;

    /**
     *
     * @param consumerName 指定消费者名字
     * @param tableName 用户所要指定订阅的表, 不指定则变为所有表
     * @param needAllFile 是否返回所有文件，为false时只返回没有结束的。
     * @return 获取当前consumer拥有的文件
     * @throws IOException
     */
    Map<String, List<ExporterLogFile>> getAllLogs(String consumerName, String tableName,
                                                  boolean needAllFile) throws IOException;

    /**
    *
    * @param table 用户所要指定订阅的表
    * @param idc 返回的路径对应的数据中心
    * @return 文件系统信息
    * @throws IOException
    */
    FileSystemInfo getFileSystemInfo(String table, LindormIdc idc) throws IOException;

    /**
    *
    * @param consumerName 指定消费者名字
    * @param ctFiles 下载完成的文件列表
    * @param table 用户所要指定订阅的表
    * @throws IOException
    */
    void completeLog(String consumerName, List<ExporterLogFile> ctFiles, String table)
                                                                                      throws IOException;

    /**
     * 关闭当前连接
     * 
     * @throws LindormException
     */
    void close() throws LindormException;

    /**
     * Turns the exporter on; turnOffExporter reverses it.
     */
    public void turnOnExporter() throws LindormException;

    public void turnOffExporter() throws LindormException;

    /**
     * Status comes back as string key-value pairs, and the call may throw IOException rather than
     * LindormException.
     */
    public Map<String, String> exporterStatus() throws IOException;

}
