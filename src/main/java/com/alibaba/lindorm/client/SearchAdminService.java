package com.alibaba.lindorm.client;

import com.alibaba.lindorm.client.core.search.SearchFileType;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.Closeable;

/**
 * Manages search index schema and config for a table; extends Closeable, so close it once done,
 * for example with try-with-resources. Every call throws LindormException when it fails. The
 * overloads that take a unit add that unit to the three-argument form, and the modify calls also
 * take a local file path.
 */
public interface SearchAdminService extends Closeable {

    /**
     * add search index to lindorm table
     * 
     * @param namespace
     * @param table
     * @param schema
     * @throws LindormException
     */
    void addSearchIndexSchema(String namespace, String table, String schema) throws LindormException;

    /**
     * add search index to lindorm table
     *
     * @param namespace
     * @param table
     * @param schema
     * @param unit
     * @throws LindormException
     */
    void addSearchIndexSchema(String namespace, String table, String schema, String unit) throws LindormException;

    /**
     * delete search index from lindorm table
     *
     * @param namespace
     * @param table
     * @param schema
     * @throws LindormException
     */
    void deleteSearchIndexSchema(String namespace, String table, String schema) throws LindormException;

    /**
     * modify search index of lindorm table
     *
     * @param namespace
     * @param table
     * @param schema
     * @param localPath
     * @throws LindormException
     */
    void modifySearchIndexSchema(String namespace, String table, String schema, String localPath)
            throws LindormException;

    /**
     * add indexing configuration to lindorm table
     * 
     * @param namespace
     * @param table
     * @param config
     * @throws LindormException
     */
    void addSearchIndexConfig(String namespace, String table, String config) throws LindormException;

    /**
     * add indexing configuration to lindorm table
     *
     * @param namespace
     * @param table
     * @param config
     * @param unit
     * @throws LindormException
     */
    void addSearchIndexConfig(String namespace, String table, String config, String unit) throws LindormException;

    /**
     * delete indexing configuration from lindorm table
     *
     * @param namespace
     * @param table
     * @param config
     * @throws LindormException
     */
    void deleteSearchIndexConfig(String namespace, String table, String config) throws LindormException;

    /**
     * modify indexing configuration of lindorm table
     *
     * @param namespace
     * @param table
     * @param config
     * @param localPath
     * @throws LindormException
     */
    void modifySearchIndexConfig(String namespace, String table, String config, String localPath)
            throws LindormException;

    /**
     * reload the search index file.
     *
     * @param namespace
     * @param table
     * @throws LindormException
     */
    void reloadSearchIndex(String namespace, String table) throws LindormException;

    /**
     * get Search index schema
     * 
     * @param namespace
     * @param table
     * @param fileType
     * @return
     * @throws LindormException
     */
    String describeSearchIndexSchema(String namespace, String table, SearchFileType fileType) throws LindormException;

    /**
     * get Search index config
     *
     * @param namespace
     * @param table
     * @param fileType
     * @return
     * @throws LindormException
     */
    String describeSearchIndexConfig(String namespace, String table, SearchFileType fileType) throws LindormException;
}
