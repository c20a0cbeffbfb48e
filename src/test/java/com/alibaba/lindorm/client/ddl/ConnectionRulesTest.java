/*
 * Checks client behavior that the DDL jobs depend on, against the server provided by the StandIn
 * class rule. Two tests go through TableService objects built by LindormServiceProvider. Two work
 * directly on an LConnection from LConnectionManager. One unwraps an LDRemoteException without any
 * connection. The missing-table test and the retry test use patientConfig, whose large retry count
 * and long timeouts make a retried error slow, so a fast failure shows that no retry happened.
 * Each test that opens a connection or service closes it in a finally block, except the
 * shared-connection test, whose closing of both services is itself the check.
 */
package com.alibaba.lindorm.client.ddl;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.TableService;
import com.alibaba.lindorm.client.core.LindormBasicService;
import com.alibaba.lindorm.client.core.ipc.LConnection;
import com.alibaba.lindorm.client.core.ipc.LConnectionManager;
import com.alibaba.lindorm.client.core.ipc.LServerCallable;
import com.alibaba.lindorm.client.core.ipc.OperationContext;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.LDRemoteException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.TableNotFoundException;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;
import com.alibaba.lindorm.standin.StandIn;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules the DDL jobs rest on: a missing table is reported as such, at once; retries stop on
 * DoNotRetryIOException; services of one config share a connection that outlives each of them.
 */
public class ConnectionRulesTest {

    /**
     * Shared by every test in the class, so the tests keep apart by using different table names.
     */
    @ClassRule
    public static StandIn standIn = new StandIn();

    /** A config whose retries would take long, so an error that was retried shows. */
    private static LindormClientConfig patientConfig() {
        // Starts from the config the rule hands out, then allows 1000 retries within 20000 ms DDL
        // and system timeouts.
        LindormClientConfig config = standIn.config();
        config.setInt("lindorm.client.retries.number", 1000);
        config.setInt("lindorm.client.ddl.timeout", 20000);
        config.setInt("lindorm.client.system.timeout", 20000);
        return config;
    }

    @Test
    public void aMissingTableEndsInTableNotFoundAtOnce() throws Exception {
        TableService service = LindormServiceProvider.TableServiceProvider.create(patientConfig());
        try {
            // Both calls below count against this one clock, and the 2000 ms bound at the end
            // separates an immediate failure from one retried under patientConfig.
            long start = System.currentTimeMillis();
            try {
                service.describeTable("cr_missing");
                fail("described a missing table");
            } catch (LindormException e) {
                // The thrown LindormException is generic, so the check is on its cause, which must
                // be the rebuilt TableNotFoundException; the assertion message prints the actual
                // cause when the check fails.
                assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof TableNotFoundException);
            }
            try {
                // offlineTable is a second DDL path that must also fail at once on the same
                // missing table.
                service.offlineTable("cr_missing");
                fail("took a missing table offline");
            } catch (LindormException e) {
                assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof TableNotFoundException);
            }
            assertTrue(System.currentTimeMillis() - start < 2000);
        } finally {
            service.close();
        }
    }

    @Test
    public void aRemoteErrorIsRebuiltAsItsOwnType() throws Exception {
        // An LDRemoteException carries the server exception's class name and text, and
        // unwrapRemoteException must build an instance of that class from them.
        String type = TableNotFoundException.class.getName();
        // First case: the text is only the message.
        IOException bare = new LDRemoteException(type, "cr_missing").unwrapRemoteException();
        assertTrue(String.valueOf(bare), bare instanceof TableNotFoundException);
        // Second case: the text is a full server trace that starts with the class name and
        // message, then has frames and a Caused by section. The rebuilt exception's message must
        // be just cr_missing, so the class prefix and every line after the first are dropped.
        IOException traced = new LDRemoteException(type, type + ": cr_missing\n\tat a.B.c(B.java:1)"
            + "\nCaused by: java.io.IOException: boom\n\t... 3 more").unwrapRemoteException();
        assertTrue(String.valueOf(traced), traced instanceof TableNotFoundException);
        assertEquals("cr_missing", traced.getMessage());
    }

    @Test
    public void aRejectedConfigChangeKeepsThePriorityIDC() throws Exception {
        // SINGLE request mode with the priority IDC set to default, which the failed change below
        // must not disturb.
        LindormClientConfig config = standIn.config();
        config.set("lindorm.client.requestmode", "SINGLE");
        config.set("lindorm.client.priority.idc", "default");
        LConnection connection = LConnectionManager.getLConnection(config);
        try {
            // A copy of the live config with only the priority IDC key removed, so that key is the
            // one difference.
            LindormClientConfig change = new LindormClientConfig(connection.getConfig());
            change.remove("lindorm.client.priority.idc");
            try {
                // Must throw, and the rejected change must leave getSingleRequestIDC at its
                // earlier value of default.
                connection.onConfigChange(change);
                fail("SINGLE mode took a change without a priority IDC");
            } catch (LindormException expected) {
                assertEquals("default", connection.getSingleRequestIDC());
            }
        } finally {
            connection.close();
        }
    }

    @Test
    public void retriesStopOnDoNotRetryIOException() throws Exception {
        // patientConfig makes the caller willing to retry up to 1000 times, so any extra retry
        // would show in the call count.
        LConnection connection = LConnectionManager.getLConnection(patientConfig());
        try {
            final AtomicInteger calls = new AtomicInteger();
            try {
                // The retrying caller runs the callable again after a failure. A
                // DoNotRetryIOException must surface after exactly one call.
                connection.getDDLRetryingCaller(20000, null).withRetries(
                    new LServerCallable<Void>(OperationContext.OperationType.DESCRIBE) {
                        @Override
                        public Void call() throws Exception {
                            calls.incrementAndGet();
                            throw new DoNotRetryIOException("no use trying again");
                        }
                    });
                fail("the call did not fail");
            } catch (DoNotRetryIOException expected) {
                assertEquals(1, calls.get());
            }

            // Resets the counter so the second caller's count starts from zero.
            calls.set(0);
            // A plain IOException is retried: call 1 throws, call 2 returns "second try", and the
            // counter ends at 2.
            String result = connection.<String> getDDLRetryingCaller(20000, null).withRetries(
                new LServerCallable<String>(OperationContext.OperationType.DESCRIBE) {
                    @Override
                    public String call() throws Exception {
                        if (calls.incrementAndGet() == 1) {
                            throw new IOException("worth another try");
                        }
                        return "second try";
                    }
                });
            assertEquals("second try", result);
            assertEquals(2, calls.get());
        } finally {
            connection.close();
        }
    }

    @Test
    public void closingOneServiceLeavesTheSharedConnectionToAnother() throws Exception {
        // Both services are built from configs of the same rule, and assertSame checks that they
        // hold one LConnection.
        TableService first = LindormServiceProvider.TableServiceProvider.create(standIn.config());
        TableService second = LindormServiceProvider.TableServiceProvider.create(standIn.config());
        LConnection connection = ((LindormBasicService) second).getLConnection();
        assertSame(connection, ((LindormBasicService) first).getLConnection());

        // Closing one service must leave the shared connection open: the second service still
        // creates and lists a table through it.
        first.close();
        LindormTableDescriptor desc = new LindormTableDescriptor("cr_after_close");
        desc.addPkColumn(new PrimaryKeySchema("id", DataType.INT));
        desc.addNonPkcolumn(new ColumnSchema("v", DataType.STRING));
        second.createTable(desc);
        assertTrue(second.listTables().contains("cr_after_close"));
        assertFalse(connection.isClosed());

        // Once the second service, the last one here using the connection, is closed, the
        // connection reports itself closed.
        second.close();
        assertTrue(connection.isClosed());
    }
}
