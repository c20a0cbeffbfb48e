/*
 * Declares the administrative operations a client exposes: namespace management, user accounts and
 * permissions, quotas, cipher keys and acting on behalf of another user. Every method declares
 * LindormException, and listTableQuotas also declares IOException. The interface holds no state
 * and declares no required call order, so any sequencing, such as when close or checkOpen must be
 * called, is left to implementations.
 */
package com.alibaba.lindorm.client;

import com.alibaba.lindorm.client.acl.Action;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.quota.QuotaConfig;
import com.alibaba.lindorm.client.quota.QuotaLevel;

import java.io.IOException;
import java.util.List;

/**
 * 管理用户的接口
 */
public interface AdminService {

    public void createNamespace(String namespace) throws LindormException;

    /**
     * Namespace attributes are set one key at a time, with the value as raw bytes.
     * listAttributesByNamespace returns them in the same form, as key and byte-array pairs.
     */
    public void modifyNamespace(String namespace, String key, byte[] value) throws LindormException;

    public void removeNamespace(String namespace) throws LindormException;

    public List<String> listTablesByNamespace(String namespace) throws LindormException;

    public List<String> listTableNamesByPrefix(String prefix) throws LindormException;

    public List<String> listNamespaces() throws LindormException;

    public List<String> listUserNamespaces() throws LindormException;

    public List<String> listNamespacesByPrefix(String prefix) throws LindormException;

    public List<Pair<String, byte[]>> listAttributesByNamespace(String namespace) throws LindormException;

    /**
     * Same result type as the single-argument overload, plus a boolean flag that the other form
     * does not take.
     */
    public List<Pair<String, byte[]>> listAttributesByNamespace(String namespace, boolean asyn)
                                                                                               throws LindormException;

    // ACL INTERFACE
    public void createUser(String userName, String password) throws LindormException;

    public void removeUser(String userName) throws LindormException;

    public void modifyPassword(String userName, String oldPassword, String newPassword)
                                                                                      throws LindormException;

    public boolean isUserExists(String userName) throws LindormException;

    /**
     * The actions are varargs, so a caller may pass any number of them, including none. The user,
     * namespace and table together name the target of the grant.
     */
    public void grant(String userName, String nameSpace, String table, Action... actions)
                                                                                        throws LindormException;

    /**
     * Takes the same parameters as grant, so a revoke can name exactly what an earlier grant
     * named.
     */
    public void revoke(String userName, String nameSpace, String table, Action... actions)
                                                                                          throws LindormException;

    public String listACL(String userName) throws LindormException;

    public List<String> listUsers() throws LindormException;

    public void close() throws LindormException;

    // QUOTA INTERFACE

    public void upsertQuota(QuotaConfig quotaVO) throws LindormException;

    public void deleteQuota(QuotaLevel level, String name) throws LindormException;

    /**
     * Table-level quota calls take the namespace and the table name as separate arguments, while
     * the other quota calls take a single name.
     */
    public void deleteTableQuota(QuotaLevel level, String namespace, String tableName)
                                                                                      throws LindormException;

    public QuotaConfig getQuota(QuotaLevel level, String name) throws LindormException;

    public QuotaConfig getTableQuota(QuotaLevel level, String namespace, String tableName)
                                                                                          throws LindormException;

    public List<QuotaConfig> listQuotas(QuotaLevel level) throws LindormException;

    /**
     * This is the only quota method that also declares IOException, so callers must handle both
     * exception types.
     */
    public List<QuotaConfig> listTableQuotas(QuotaLevel level, String namespace)
                                                                                throws IOException,
                                                                                LindormException;

    // mk

    public void createCipherKey(String keyAlias, String keyPassword, String keyInfo)
                                                                                    throws LindormException;

    public void modifyCipherKeyPassword(String keyAlias, String oldPassword, String newPassword)
                                                                                                throws LindormException;

    public void removeCipherKey(String keyAlias) throws LindormException;

    public boolean isCipherKeyExist(String keyAlias) throws LindormException;

    public List<String> listKeyAliases() throws LindormException;

    // 代理登录
    public void doAsUser(String userName) throws LindormException;

    /**
     * The signature is raw bytes and the timestamp is a long, not a formatted string.
     */
    public void checkAuthentication(String userName, byte[] signature, long utc_timestamp,
                                    String mk_id) throws LindormException;
    public void checkOpen() throws LindormException;
    public String getDoAsUser() throws LindormException;

}
