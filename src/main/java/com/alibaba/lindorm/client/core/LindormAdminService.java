/*
 * Performs client-side administrative work on namespaces, users and passwords, ACL grants, quotas
 * and cipher keys, using one repeated pattern. Each public method wraps a single server call in an
 * anonymous LServerCallable tagged with an OperationType. It hands that callable to the caller
 * returned by lconnection.getDDLRetryingCaller with systemOperationTimeout and doAsUser, and
 * returns that caller's result. Any Throwable, including a LindormException raised inside, is
 * caught and rethrown wrapped in a new LindormException. Passwords are encoded before the callable
 * is built, so the callable carries only derived bytes, and encoding runs once per method call
 * however often call() runs.
 */
package com.alibaba.lindorm.client.core;

import com.alibaba.lindorm.client.AdminService;
import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.acl.Action;
import com.alibaba.lindorm.client.core.auth.AuthenticationPassport;
import com.alibaba.lindorm.client.core.ipc.LServerCallable;
import com.alibaba.lindorm.client.core.ipc.OperationContext.OperationType;
import com.alibaba.lindorm.client.core.utils.CipherUtil;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.quota.QuotaConfig;
import com.alibaba.lindorm.client.quota.QuotaLevel;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class LindormAdminService extends LindormBasicService implements AdminService {

    /**
     * Shared by every instance, so each service built without a name gets a distinct one.
     * getAndIncrement returns the old value, so the first such service is named AdminService0 and
     * the next AdminService1, even when they are constructed from different threads.
     */
    private static AtomicInteger adminServiceCount = new AtomicInteger(0);

    public LindormAdminService(LindormClientConfig config) throws LindormException {
        super(config, "AdminService" + adminServiceCount.getAndIncrement());
    }

    /**
     * Takes the name as given and leaves the shared counter untouched.
     */
    public LindormAdminService(LindormClientConfig config, String serviceName) throws LindormException {
        super(config, serviceName);
    }

    @Override
    public void createNamespace(final String namespace) throws LindormException {
        // Holds whatever the try block throws. Every path through the try either returns or lands
        // in the catch, so the throw at the end always has a non-null cause.
        Throwable ex = null;

        try {
            // The parameters are final because the anonymous callable captures them. call() does
            // not run here, only when withRetries invokes it.
            LServerCallable<Void> createNamespaceCallable = new LServerCallable<Void>(OperationType.NAMESPACE) {
                @Override
                public Void call() throws Exception {
                    server.createNamespace(namespace);
                    return null;
                }
            };
            // The caller is bound to this service's system-operation timeout and doAsUser. The
            // callable returns null only because Void carries no value.
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withRetries(createNamespaceCallable);
            // This return is required so that the success path skips the wrapping throw below.
            return;
        } catch (Throwable t) {
            ex = t;
        }

        // Reached only through the catch. Every failure, checked or unchecked, leaves as a
        // LindormException with the original as its cause.
        throw new LindormException(ex);
    }

    @Override
    public void modifyNamespace(final String namespace, final String attributeKey, final byte[] attributeValue)
            throws LindormException {
        Throwable ex = null;

        try {
            LServerCallable<Void> modifyNamespaceCallable = new LServerCallable<Void>(OperationType.NAMESPACE) {
                @Override
                public Void call() throws Exception {
                    // The callable holds the caller's attributeValue array, not a copy. Changes
                    // the caller makes to it while this method runs can affect what is sent.
                    server.modifyNamespace(namespace, attributeKey, attributeValue);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                       .withRetries(modifyNamespaceCallable);
            return;
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public void removeNamespace(final String namespace) throws LindormException {
        Throwable ex = null;

        try {
            LServerCallable<Void> removeNamespaceCallable = new LServerCallable<Void>(OperationType.NAMESPACE) {
                @Override
                public Void call() throws Exception {
                    server.removeNamespace(namespace);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                       .withRetries(removeNamespaceCallable);
            return;
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public List<String> listTablesByNamespace(final String namespace) throws LindormException {
        Throwable ex = null;

        try {
            LServerCallable<List<String>> listTablesByNamespaceCallable = new LServerCallable<List<String>>(OperationType.NAMESPACE) {
                @Override
                public List<String> call() throws Exception {
                    // The list produced by the server call is passed straight back as this
                    // method's result, with no filtering or copying on the client.
                    return server.listTablesByNamespace(namespace);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                              .withRetries(listTablesByNamespaceCallable);
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public List<Pair<String, byte[]>> listAttributesByNamespace(final String namespace)
            throws LindormException {
        Throwable ex = null;

        try {
            LServerCallable<List<Pair<String, byte[]>>> listAttributesByNamespaceCallable = new LServerCallable<List<Pair<String, byte[]>>>(OperationType.NAMESPACE) {
                @Override
                public List<Pair<String, byte[]>> call() throws Exception {
                    return server.listAttributesByNamespace(namespace);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                              .withRetries(listAttributesByNamespaceCallable);
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public List<Pair<String, byte[]>> listAttributesByNamespace(final String namespace, final boolean highAvailable)
            throws LindormException {
        Throwable ex = null;

        try {
            LServerCallable<List<Pair<String, byte[]>>> listAttributesByNamespaceCallable = new LServerCallable<List<Pair<String, byte[]>>>(OperationType.NAMESPACE) {
                @Override
                public List<Pair<String, byte[]>> call() throws Exception {
                    // Same as the one-argument overload, except that highAvailable is forwarded to
                    // the server call. What the flag changes is decided on that side.
                    return server.listAttributesByNamespace(namespace, highAvailable);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                              .withRetries(listAttributesByNamespaceCallable);
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public List<String> listNamespaces() throws LindormException {
        Throwable ex = null;

        try {
            LServerCallable<List<String>> listNamespacesCallable = new LServerCallable<List<String>>(OperationType.NAMESPACE) {
                @Override
                public List<String> call() throws Exception {
                    // Uses the same NAMESPACE tag and timeout as the other namespace calls. It
                    // differs only in which server method it invokes.
                    return server.listNamespaces();
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                              .withRetries(listNamespacesCallable);
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public List<String> listUserNamespaces() throws LindormException {
        Throwable ex = null;

        try {
            LServerCallable<List<String>> listUserNamespacesCallable = new LServerCallable<List<String>>(OperationType.NAMESPACE) {
                @Override
                public List<String> call() throws Exception {
                    return server.listUserNamespaces();
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                              .withRetries(listUserNamespacesCallable);
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public List<String> listNamespacesByPrefix(final String prefix) throws LindormException {
        Throwable ex = null;

        try {
            LServerCallable<List<String>> listNamespacesCallable = new LServerCallable<List<String>>(OperationType.NAMESPACE) {
                @Override
                public List<String> call() throws Exception {
                    // The prefix is forwarded unchanged. The client does not check or handle null
                    // or empty values.
                    return server.listNamespacesByPrefix(prefix);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                              .withRetries(listNamespacesCallable);
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public void createUser(final String user, String password) throws LindormException {
        Throwable ex = null;

        try {
            // The plain password is turned into its stored encoding here, from both the user name
            // and the password, so only the encoded bytes reach the server. An exception thrown
            // while encoding lands in the catch below and is wrapped like a server failure.
            final byte[] encodedPassword = AuthenticationPassport.createEncodedPasswordOnStorage(user, password);
            LServerCallable<Void> createUserCallable = new LServerCallable<Void>(OperationType.USER) {
                @Override
                public Void call() throws Exception {
                    server.createUser(user, encodedPassword);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                .withRetries(createUserCallable);
            return;
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public void removeUser(final String user) throws LindormException {
        Throwable ex = null;

        try {
            LServerCallable<Void> removeUserCallable = new LServerCallable<Void>(OperationType.USER) {
                @Override
                public Void call() throws Exception {
                    server.removeUser(user);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                .withRetries(removeUserCallable);
            return;
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public void modifyPassword(final String user, String oldPassword, final String newPassword) throws LindormException {
        Throwable ex = null;

        try {
            final byte[] oldEncodedPassword;
            // A null old password skips encoding and reaches the server as null. newPassword has
            // no such branch and is always passed to the encoder.
            if (oldPassword == null) {
                oldEncodedPassword = null;
            } else {
                oldEncodedPassword = AuthenticationPassport.createEncodedPasswordOnStorage(user, oldPassword);
            }
            // Encoded with the same user-dependent function as createUser, so a given user and
            // password produce the same bytes in both calls.
            final byte [] newEncodedPassword = AuthenticationPassport.createEncodedPasswordOnStorage(user, newPassword);

            LServerCallable<Void> modifyPasswordCallable = new LServerCallable<Void>(OperationType.USER) {
                @Override
                public Void call() throws Exception {
                    server.modifyPassword(user, oldEncodedPassword, newEncodedPassword);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                .withRetries(modifyPasswordCallable);
            return;
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public boolean isUserExists(final String user) throws LindormException {
        Throwable ex = null;

        try {
            LServerCallable<Boolean> isUserExistsCallable = new LServerCallable<Boolean>(OperationType.USER) {
                @Override
                public Boolean call() throws Exception {
                    // The Boolean is unboxed in the return expression inside the try. A null
                    // result therefore surfaces as a wrapped LindormException rather than a bare
                    // NullPointerException.
                    return server.isUserExists(user);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                .withRetries(isUserExistsCallable);
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public void grant(final String user, final String namespace, final String table, final Action... actions) throws LindormException {
        Throwable ex = null;

        try {
            LServerCallable<Void> grantExistsCallable = new LServerCallable<Void>(OperationType.ACL) {
                @Override
                public Void call() throws Exception {
                    // The varargs actions are turned into one string inside call(), so a
                    // conversion error is also caught and wrapped. With no actions given, an empty
                    // array is passed to getStringFromActions.
                    server.grant(user, namespace, table, Action.getStringFromActions(actions));
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                .withRetries(grantExistsCallable);
            return;
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public void revoke(final String user, final String namespace, final String table, final Action... actions) throws LindormException {
        Throwable ex = null;

        try {
            LServerCallable<Void> revokeExistsCallable = new LServerCallable<Void>(OperationType.ACL) {
                @Override
                public Void call() throws Exception {
                    // Mirrors grant with the same argument shapes. The actions are converted to a
                    // string the same way, inside call().
                    server.revoke(user, namespace, table, Action.getStringFromActions(actions));
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                .withRetries(revokeExistsCallable);
            return;
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public String listACL(final String user) throws LindormException {
        Throwable ex = null;

        try {
            LServerCallable<String> listACLCallable = new LServerCallable<String>(OperationType.ACL) {
                @Override
                public String call() throws Exception {
                    // The whole ACL for the user comes back as a single String. No parsing happens
                    // on the client.
                    return server.listACL(user);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                .withRetries(listACLCallable);
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public List<String> listUsers() throws LindormException {
        Throwable ex = null;

        try {
            LServerCallable<List<String>> listUsersCallable = new LServerCallable<List<String>>(OperationType.USER) {
                @Override
                public List<String> call() throws Exception {
                    // Tagged USER, like the other user calls, so it shares their operation type
                    // rather than the ACL one.
                    return server.listUsers();
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withRetries(listUsersCallable);
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public void upsertQuota(final QuotaConfig quotaConfig) throws LindormException {
        Throwable ex = null;

        try {
            LServerCallable<Void> upsertQuotaCallable = new LServerCallable<Void>(OperationType.QUOTA) {
                @Override
                public Void call() throws Exception {
                    // The QuotaConfig object is forwarded as given. The client performs no
                    // validation, so any check happens in the server call.
                    server.upsertQuota(quotaConfig);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withRetries(upsertQuotaCallable);
            return;
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public void deleteQuota(final QuotaLevel level, final String name) throws LindormException {
        Throwable ex = null;
        try {
            LServerCallable<Void> upsertQuotaCallable = new LServerCallable<Void>(OperationType.QUOTA) {
                @Override
                public Void call() throws Exception {
                    // Identifies the quota by level and name only. deleteTableQuota below is the
                    // variant keyed by namespace and table name.
                    server.deleteQuota(level, name);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withRetries(upsertQuotaCallable);
            return;
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public void deleteTableQuota(final QuotaLevel level, final String namespace, final String tablename)
            throws LindormException {
        Throwable ex = null;

        try {
            LServerCallable<Void> upsertQuotaCallable = new LServerCallable<Void>(OperationType.QUOTA) {
                @Override
                public Void call() throws Exception {
                    // Both namespace and tablename are forwarded together with the level. The
                    // client does not check whether the level suits a table-scoped quota.
                    server.deleteTableQuota(level, namespace, tablename);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withRetries(upsertQuotaCallable);
            return;
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public QuotaConfig getQuota(final QuotaLevel level, final String name) throws LindormException {
        Throwable ex = null;

        try {
            LServerCallable<QuotaConfig> upsertQuotaCallable = new LServerCallable<QuotaConfig>(OperationType.QUOTA) {
                @Override
                public QuotaConfig call() throws Exception {
                    // Returns whatever QuotaConfig the server call yields. This method does not
                    // replace a null result with an exception.
                    return server.getQuota(level, name);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withRetries(upsertQuotaCallable);
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public QuotaConfig getTableQuota(final QuotaLevel level, final String namespace, final String tablename)
            throws LindormException, LindormException {
        Throwable ex = null;

        try {
            LServerCallable<QuotaConfig> upsertQuotaCallable = new LServerCallable<QuotaConfig>(OperationType.QUOTA) {
                @Override
                public QuotaConfig call() throws Exception {
                    // The table-scoped counterpart of getQuota, with the same pass-through of the
                    // result.
                    return server.getTableQuota(level, namespace, tablename);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withRetries(upsertQuotaCallable);
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public List<QuotaConfig> listQuotas(final QuotaLevel level) throws LindormException {
        Throwable ex = null;

        try {
            LServerCallable<List<QuotaConfig>> upsertQuotaCallable = new LServerCallable<List<QuotaConfig>>(OperationType.QUOTA) {
                @Override
                public List<QuotaConfig> call() throws Exception {
                    // Lists by level only. listTableQuotas narrows the same kind of listing to one
                    // namespace.
                    return server.listQuotas(level);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withRetries(upsertQuotaCallable);
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public List<QuotaConfig> listTableQuotas(final QuotaLevel level, final String namespace)
            throws LindormException {
        Throwable ex = null;

        try {
            LServerCallable<List<QuotaConfig>> upsertQuotaCallable = new LServerCallable<List<QuotaConfig>>(OperationType.QUOTA) {
                @Override
                public List<QuotaConfig> call() throws Exception {
                    return server.listTableQuotas(level, namespace);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withRetries(upsertQuotaCallable);
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public void createCipherKey(final String alias, String cipherKeyPassword, final String encryptionType) throws LindormException {
        Throwable ex = null;

        try {
            // The cipher-key password is reduced by CipherUtil.hash128 before sending, so only the
            // hash crosses the wire. Unlike user passwords, the alias is not mixed into the hash.
            final byte[] encodedPassword  = CipherUtil.hash128(cipherKeyPassword);
            LServerCallable<Void> createCipherKeyCallable = new LServerCallable<Void>(OperationType.CIPHER) {
                @Override
                public Void call() throws Exception {
                    server.createCipherKey(alias, encodedPassword, encryptionType);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withRetries(createCipherKeyCallable);
            return;
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public void modifyCipherKeyPassword(final String alias, String oldPassword, String newPassword) throws LindormException {
        Throwable ex = null;

        try {
            // Both passwords are hashed with the same function as in createCipherKey, so a given
            // password yields identical bytes in both methods. Unlike modifyPassword, there is no
            // null branch for the old password here.
            final byte [] oldEncodedPassword  = CipherUtil.hash128(oldPassword);
            final byte [] newEncodedPassword  = CipherUtil.hash128(newPassword);
            LServerCallable<Void> modifyCipherKeyPwdCallable = new LServerCallable<Void>(OperationType.CIPHER) {
                @Override
                public Void call() throws Exception {
                    server.modifyCipherKeyPassword(alias, oldEncodedPassword, newEncodedPassword);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withRetries(modifyCipherKeyPwdCallable);
            return;
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public void removeCipherKey(final String alias) throws LindormException {
        Throwable ex = null;

        try {
            LServerCallable<Void> removeCipherKeyCallable = new LServerCallable<Void>(OperationType.CIPHER) {
                @Override
                public Void call() throws Exception {
                    // Only the alias is sent. No password or hash is needed to remove a key
                    // through this call.
                    server.removeCipherKey(alias);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withRetries(removeCipherKeyCallable);
            return;
        } catch (Throwable t) {
            ex = t;
        }
        throw new LindormException(ex);
    }

    @Override
    public boolean isCipherKeyExist(final String alias) throws LindormException {
        Throwable ex = null;

        try {
            LServerCallable<Boolean> isCipherExistsCallable = new LServerCallable<Boolean>(OperationType.CIPHER) {
                @Override
                public Boolean call() throws Exception {
                    // Calls isCipherKeyExists on the server. As with isUserExists, the Boolean is
                    // unboxed inside the try.
                    return server.isCipherKeyExists(alias);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withRetries(isCipherExistsCallable);
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public List<String> listKeyAliases() throws LindormException {
        Throwable ex = null;

        try {
            LServerCallable<List<String>> listKeyAliasesCallable = new LServerCallable<List<String>>(OperationType.CIPHER) {
                @Override
                public List<String> call() throws Exception {
                    // Returns the aliases only. No password or key material is part of this
                    // result.
                    return server.listKeyAliases();
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withRetries(listKeyAliasesCallable);
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public List<String> listTableNamesByPrefix(final String prefix) throws LindormException {
        Throwable ex = null;
        try {
            LServerCallable<List<String>> listTableNamesByPrefixCallable = new LServerCallable<List<String>>(OperationType.NAMESPACE) {
                @Override
                public List<String> call() throws Exception {
                    // Tagged NAMESPACE like the namespace listings, not with a table-specific
                    // type, though it lists table names.
                    return server.listTableNamesByPrefix(prefix);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                              .withRetries(listTableNamesByPrefixCallable);
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }

    @Override
    public void checkAuthentication(final String userName, final byte[] token, final long timestamp, final String uniqueId)
            throws LindormException {
        Throwable ex = null;

        try {
            // Tagged ACL. The token, timestamp and uniqueId are forwarded unchanged, and nothing
            // is returned, so success shows only as the absence of an exception.
            LServerCallable<Void> checkAuthenticationCallable = new LServerCallable<Void>(OperationType.ACL) {
                @Override
                public Void call() throws Exception {
                    server.checkAuthentication(userName, token, timestamp, uniqueId);
                    return null;
                }
            };
            // Passes null where every other method in this class passes doAsUser. How that null is
            // treated is decided by getDDLRetryingCaller.
            lconnection.getDDLRetryingCaller(systemOperationTimeout, null).withRetries(checkAuthenticationCallable);
            return;
        } catch (Throwable t) {
            ex = t;
        }

        throw new LindormException(ex);
    }
}
