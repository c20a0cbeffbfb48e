/*
 * Runs HBase client calls end to end against a thrift2 server started as a child JVM, once over
 * plain sockets and once over HTTP. startHost builds that host's classpath with Maven, reserves
 * two free ports, launches the process and polls its log until it reports ready, and stopHost ends
 * it. Both tests go through connect, which builds a Connection of type AliHBaseUEConnection aimed
 * at one of the two ports. The static process and ports are shared by the tests, so the host has
 * to be up before either test runs and has to outlive both.
 */
package com.alibaba.hbase.client.thrift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.hbase.client.AliHBaseThriftImplFactory;
import com.alibaba.hbase.client.AliHBaseUEConnection;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * B10: the HBase-API adapter's thrift path. Data and table/namespace DDL through a Connection whose
 * endpoint is HBase's own thrift2 server over a standalone HBase (stubs/thrift-server, started here
 * in its own JVM), in its plain-socket mode and in its HTTP mode.
 */
public class ThriftPathTest {

    /**
     * Default column family and qualifier. value() and rows() read only the cell at F:Q, so cells
     * under other qualifiers are checked with getValue directly.
     */
    private static final byte[] F = Bytes.toBytes("f");
    private static final byte[] Q = Bytes.toBytes("q");
    /**
     * Upper bound on waiting for the host's ready line: 300_000 ms is five minutes.
     */
    private static final long START_TIMEOUT_MS = 300_000;

    /**
     * The child JVM running the thrift server. It is null until startHost reaches start(), which
     * is why stopHost checks for null.
     */
    private static Process host;
    /**
     * Picked at startup from ports the OS reported free, then passed to the child on its command
     * line.
     */
    private static int socketPort;
    private static int httpPort;

    @BeforeClass
    public static void startHost() throws Exception {
        // Falls back to the working directory when the basedir system property is not set.
        File project = new File(System.getProperty("basedir", ".")).getAbsoluteFile();
        File hostPom = new File(project, "stubs/thrift-server/pom.xml");
        File hostTarget = new File(hostPom.getParentFile(), "target");
        File classpath = new File(hostTarget, "classpath.txt");
        // Compiles the host module and writes its dependency classpath to classpath.txt, which is
        // read back below for -cp. run fails the test if Maven exits nonzero.
        run(project, mvn(), "-q", "-B", "-f", hostPom.getPath(), "compile", "dependency:build-classpath",
                "-Dmdep.outputFile=" + classpath.getPath());

        // Binding port 0 lets the OS choose a free port. Both sockets close when the try block
        // ends, so the child can bind those ports.
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            socketPort = a.getLocalPort();
            httpPort = b.getLocalPort();
        }
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // Java 9 and later report versions without a "1." prefix. Only they get --add-opens, an
        // option Java 8 does not recognise.
        if (!System.getProperty("java.specification.version").startsWith("1.")) {
            for (String pkg : new String[] {"java.lang", "java.nio", "sun.nio.ch", "java.util",
                    "java.lang.reflect", "java.io"}) {
                command.add("--add-opens");
                command.add("java.base/" + pkg + "=ALL-UNNAMED");
            }
        }
        command.add("-cp");
        // The host's own compiled classes come first, then the Maven-resolved dependencies. trim
        // drops any trailing newline in the file.
        command.add(new File(hostTarget, "classes") + File.pathSeparator
                + new String(Files.readAllBytes(classpath.toPath()), StandardCharsets.UTF_8).trim());
        command.add("com.alibaba.lindorm.standin.thrift.ThriftServerHost");
        // The ports are positional: socket port first, HTTP port second.
        command.add(String.valueOf(socketPort));
        command.add(String.valueOf(httpPort));
        File log = new File(hostTarget, "thrift-server-host.log");
        // stdout and stderr go to one log file, which the loop below polls and the failure message
        // points to.
        host = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        // Kills the child if the test JVM exits without reaching stopHost.
        Runtime.getRuntime().addShutdownHook(new Thread(host::destroyForcibly));

        // Re-reads the whole log every 500 ms until the ready line shows. It fails at once if the
        // child has died or the five-minute deadline has passed.
        long deadline = System.currentTimeMillis() + START_TIMEOUT_MS;
        while (!new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
                .contains("Thrift server host ready")) {
            if (!host.isAlive() || System.currentTimeMillis() > deadline) {
                fail("the thrift server host did not start, see " + log);
            }
            Thread.sleep(500);
        }
    }

    @AfterClass
    public static void stopHost() throws Exception {
        if (host != null) {
            // Asks the process to stop first, and forces the kill only if it is still alive after
            // 60 seconds.
            host.destroy();
            if (!host.waitFor(60, TimeUnit.SECONDS)) {
                host.destroyForcibly().waitFor();
            }
        }
    }

    /** Maven as the build was run with, else as found on the PATH. */
    private static String mvn() {
        // Tries maven.home, then MAVEN_HOME, then M2_HOME, and takes the first whose bin/mvn is
        // executable. Unset entries are null and are skipped.
        for (String home : new String[] {System.getProperty("maven.home"), System.getenv("MAVEN_HOME"),
                System.getenv("M2_HOME")}) {
            if (home != null && new File(home, "bin/mvn").canExecute()) {
                return new File(home, "bin/mvn").getPath();
            }
        }
        return "mvn";
    }

    private static void run(File dir, String... command) throws IOException, InterruptedException {
        // Keeps the build output in a temp file so that it can go into the failure message. The
        // file is deleted only on success, because fail throws before the delete.
        File log = File.createTempFile("thrift-server-host-build", ".log");
        Process build = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(log).start();
        if (build.waitFor() != 0) {
            fail("building the thrift server host failed:\n"
                    + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        }
        log.delete();
    }

    private static Connection connect(int port, boolean http) throws IOException {
        Configuration conf = HBaseConfiguration.create();
        // ConnectionFactory instantiates the class named here, so every call in the tests goes
        // through AliHBaseUEConnection.
        conf.set("hbase.client.connection.impl", AliHBaseUEConnection.class.getName());
        // The URL uses http even for the socket port. The http flag only adds the builder setting
        // below.
        conf.set("hbase.client.endpoint", "http://127.0.0.1:" + port);
        // the factory derives it from a host name like "aa-bb-cc", which 127.0.0.1 is not
        conf.set("hbase.client.instanceid", "thrift-test");
        if (http) {
            // Selects the HTTP thrift client builder. When http is false this key stays unset.
            conf.set(AliHBaseThriftImplFactory.ALIHBASE_THRIFT_CLIENT_BUIDLER_CLASS,
                    AliHBaseThriftImplFactory.HTTPThriftClientBuilder.class.getName());
        }
        return ConnectionFactory.createConnection(conf);
    }

    private static byte[] b(String s) {
        return Bytes.toBytes(s);
    }

    private static String value(Result result) {
        return Bytes.toString(result.getValue(F, Q));
    }

    /**
     * Collects each row as "row=value" in scan order. A row with no F:Q cell shows as "row=null",
     * because Bytes.toString returns null for a null array.
     */
    private static List<String> rows(Table table, Scan scan) throws IOException {
        List<String> rows = new ArrayList<>();
        try (ResultScanner scanner = table.getScanner(scan)) {
            for (Result r : scanner) {
                rows.add(Bytes.toString(r.getRow()) + "=" + value(r));
            }
        }
        return rows;
    }

    @Test
    public void dataAndDdlOverASocket() throws Exception {
        try (Connection connection = connect(socketPort, false); Admin admin = connection.getAdmin()) {
            // The namespace and table are created here and removed at the end of this test.
            admin.createNamespace(NamespaceDescriptor.create("thrift_ns").build());
            TableName name = TableName.valueOf("thrift_ns", "events");
            // The single split key "m" gives two regions, [start, "m") and ["m", end), which the
            // region-locator check below expects.
            admin.createTable(TableDescriptorBuilder.newBuilder(name)
                    .setColumnFamily(ColumnFamilyDescriptorBuilder.of(F)).build(), new byte[][] {b("m")});
            assertArrayEquals(new TableName[] {name}, admin.listTableNamesByNamespace("thrift_ns"));
            assertEquals("thrift_ns", admin.getNamespaceDescriptor("thrift_ns").getName());
            admin.addColumnFamily(name, ColumnFamilyDescriptorBuilder.of("g"));
            assertTrue(admin.getDescriptor(name).hasColumnFamily(b("g")));
            // the server's errors arrive as HBase's exceptions
            try {
                admin.createTable(TableDescriptorBuilder.newBuilder(name)
                        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(F)).build());
                fail();
            } catch (TableExistsException expected) {
            }
            try {
                admin.getDescriptor(TableName.valueOf("thrift_ns", "missing"));
                fail();
            } catch (TableNotFoundException expected) {
            }

            try (Table table = connection.getTable(name)) {
                assertEquals(2, connection.getRegionLocator(name).getAllRegionLocations().size());
                // "a1" sorts before "m" and "z2" after it, so this one list put writes to both
                // regions.
                table.put(Arrays.asList(new Put(b("a1")).addColumn(F, Q, b("v1")),
                        new Put(b("z2")).addColumn(F, Q, b("v2"))));
                assertEquals("v1", value(table.get(new Get(b("a1")))));
                assertTrue(table.get(new Get(b("nope"))).isEmpty());
                assertTrue(table.exists(new Get(b("z2"))));
                assertFalse(table.exists(new Get(b("nope"))));

                // batch fills results in request order, so index 1 holds the Result of the Get.
                Object[] results = new Object[3];
                table.batch(Arrays.<Row>asList(new Put(b("b3")).addColumn(F, Q, b("v3")), new Get(b("a1")),
                        new Delete(b("z2"))), results);
                assertEquals("v1", value((Result) results[1]));
                // After the batch, z2 is deleted and b3 added, so a full scan gives a1 then b3 in
                // row order.
                assertEquals(Arrays.asList("a1=v1", "b3=v3"), rows(table, new Scan()));
                // Starting at "b" skips a1, and limit 1 keeps only b3.
                assertEquals(Arrays.asList("b3=v3"), rows(table, new Scan().withStartRow(b("b")).setLimit(1)));

                // Appending "+" turns a1 from "v1" into "v1+", which the first checkAndMutate
                // below compares against.
                table.append(new Append(b("a1")).addColumn(F, Q, b("+")));
                // Row c has no counter yet, so it starts from 0: 0 + 5 = 5, then adding 2 gives 7.
                assertEquals(5L, table.incrementColumnValue(b("c"), F, b("n"), 5));
                Result incremented = table.increment(new Increment(b("c")).addColumn(F, b("n"), 2));
                assertEquals(7L, Bytes.toLong(incremented.getValue(F, b("n"))));

                // "v1+" matches, so v4 is written. The next check expects "v1", fails, and leaves
                // v4 in place.
                assertTrue(table.checkAndMutate(b("a1"), F).qualifier(Q).ifEquals(b("v1+"))
                        .thenPut(new Put(b("a1")).addColumn(F, Q, b("v4"))));
                assertFalse(table.checkAndMutate(b("a1"), F).qualifier(Q).ifEquals(b("v1"))
                        .thenPut(new Put(b("a1")).addColumn(F, Q, b("v5"))));
                // Row d does not exist yet, so ifNotExists passes and d:q becomes "new".
                assertTrue(table.checkAndMutate(b("d"), F).qualifier(Q).ifNotExists()
                        .thenPut(new Put(b("d")).addColumn(F, Q, b("new"))));
                // without qualifier() the check is on the empty qualifier
                assertTrue(table.checkAndMutate(b("e"), F).ifNotExists()
                        .thenPut(new Put(b("e")).addColumn(F, Q, b("e"))));
                // d:q holds "new", which is NOT_EQUAL to "old", so both mutations apply: r is set
                // to "x" and every version of q is removed.
                RowMutations mutations = new RowMutations(b("d"));
                mutations.add(new Put(b("d")).addColumn(F, b("r"), b("x")));
                mutations.add(new Delete(b("d")).addColumns(F, Q));
                assertTrue(table.checkAndMutate(b("d"), F).qualifier(Q)
                        .ifMatches(CompareOperator.NOT_EQUAL, b("old")).thenMutate(mutations));
                Result d = table.get(new Get(b("d")));
                assertEquals("x", Bytes.toString(d.getValue(F, b("r"))));
                assertFalse(d.containsColumn(F, Q));

                // mutateRow applies both changes to a1 together: "other" gets "o" and q is
                // deleted.
                RowMutations rowMutations = new RowMutations(b("a1"));
                rowMutations.add(new Put(b("a1")).addColumn(F, b("other"), b("o")));
                rowMutations.add(new Delete(b("a1")).addColumns(F, Q));
                table.mutateRow(rowMutations);
                Result a1 = table.get(new Get(b("a1")));
                assertEquals("o", Bytes.toString(a1.getValue(F, b("other"))));
                assertFalse(a1.containsColumn(F, Q));
            }

            // HBase requires a table to be disabled before deleteTable, and a namespace to be
            // empty before deleteNamespace, hence this order.
            admin.disableTable(name);
            assertTrue(admin.isTableDisabled(name));
            admin.deleteTable(name);
            assertFalse(admin.tableExists(name));
            admin.deleteNamespace("thrift_ns");
        }
    }

    @Test
    public void dataAndDdlOverHttp() throws Exception {
        try (Connection connection = connect(httpPort, true); Admin admin = connection.getAdmin()) {
            // Lives in the default namespace, and this test does not delete it.
            TableName name = TableName.valueOf("http_events");
            admin.createTable(TableDescriptorBuilder.newBuilder(name)
                    .setColumnFamily(ColumnFamilyDescriptorBuilder.of(F)).build());
            try (Table table = connection.getTable(name)) {
                table.put(new Put(b("r1")).addColumn(F, Q, b("v1")));
                table.put(new Put(b("r2")).addColumn(F, Q, b("v2")));
                assertEquals("v2", value(table.get(new Get(b("r2")))));
                assertEquals(Arrays.asList("r1=v1", "r2=v2"), rows(table, new Scan()));
                // row bounds that TScan can't carry are moved, options that TGet can't carry refused
                assertEquals(Arrays.asList("r1=v1", "r2=v2"), rows(table, new Scan().withStopRow(b("r2"), true)));
                // An exclusive start at r1 leaves only r2.
                assertEquals(Arrays.asList("r2=v2"), rows(table, new Scan().withStartRow(b("r1"), false)));
                try {
                    // A per-family time range is one of the refused Get options. It has to arrive
                    // as DoNotRetryIOException.
                    table.get(new Get(b("r1")).setColumnFamilyTimeRange(F, 0, 1));
                    fail();
                } catch (DoNotRetryIOException expected) {
                }
            }
            assertTrue(Arrays.asList(admin.listTableNames()).contains(name));
        }
    }
}
