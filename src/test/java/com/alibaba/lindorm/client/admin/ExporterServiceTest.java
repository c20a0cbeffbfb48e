/*
 * Registers two log consumers, turns the exporter on and writes one row each to two tables. It
 * then checks the log listed for consumer c1 and table exp_t, reading the file straight from the
 * file system the service reports. Completing that log removes it from the list and deletes the
 * file. The exporter is then turned off and both consumers are unregistered, the second through
 * another service made with an hour-long DDL timeout.
 */
package com.alibaba.lindorm.client.admin;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.WideColumnService;
import com.alibaba.lindorm.client.core.LindormExporterService;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.widecolumnservice.WPut;
import com.alibaba.lindorm.client.exporter.ExporterConsumer;
import com.alibaba.lindorm.client.exporter.ExporterLogFile;
import com.alibaba.lindorm.client.exporter.FileSystemInfo;
import com.alibaba.lindorm.client.exporter.LindormIdc;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.standin.StandIn;

import org.junit.ClassRule;
import org.junit.Test;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Log consumers, their logs and the exporter switch through the exporter service (job A18).
 */
public class ExporterServiceTest {

    @ClassRule
    public static StandIn standIn = new StandIn();

    @Test
    public void consumersAndLogs() throws Exception {
        LindormExporterService exporter = new LindormExporterService(standIn.config());
        WideColumnService wideColumn = LindormServiceProvider.WideColumnServiceProvider.create(standIn.config());
        LindormTableDescriptor table = new LindormTableDescriptor("exp_t");
        table.addFamily(new ColumnFamilyDescriptor("f"));
        wideColumn.createTable(table);
        LindormTableDescriptor other = new LindormTableDescriptor("exp_u");
        other.addFamily(new ColumnFamilyDescriptor("f"));
        wideColumn.createTable(other);

        ExporterConsumer first = exporter.registerLogConsumer("c1", "first");
        // The second consumer is registered from an ExporterConsumer object, and listConsumers
        // must return both in the order they were registered.
        ExporterConsumer second = exporter.registerLogConsumer(null, new ExporterConsumer("c2", "second", 3600));
        assertEquals(Arrays.asList(first, second), exporter.listConsumers());
        exporter.turnOnExporter();
        assertEquals(Collections.singletonMap("default", "ON"), exporter.exporterStatus());

        // The puts come after turnOnExporter, and the log content is then checked for the exp_t
        // row.
        wideColumn.put("exp_t", new WPut(Bytes.toBytes("row1")).add(Bytes.toBytes("f"), Bytes.toBytes("q"),
            Bytes.toBytes("v1")));
        wideColumn.put("exp_u", new WPut(Bytes.toBytes("row2")).add(Bytes.toBytes("f"), Bytes.toBytes("q"),
            Bytes.toBytes("v2")));
        Thread.sleep(5);
        List<ExporterLogFile> logs = exporter.getAllLogs("c1", "exp_t");
        assertEquals(1, logs.size());
        assertEquals(new LindormIdc("default"), logs.get(0).getLindormIdc());
        FileSystemInfo fileSystem = exporter.getFileSystemInfo("c1", new LindormIdc("default"));
        // The log path is resolved against the file system URI given for c1 and the default IDC;
        // File(URI) accepts only file: URIs, so the service must report a local path.
        File log = new File(URI.create(fileSystem.getUri()).resolve(logs.get(0).getPath()));
        String content = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // A line looks like "default.exp_t", a tab, then "row1/f:q/"; the file listed for exp_t
        // must not mention exp_u, and the message prints the content when the check fails.
        assertTrue(content, content.contains("default.exp_t\trow1/f:q/") && !content.contains("exp_u"));
        // The length the service reports must equal the file's size on disk.
        assertEquals(log.length(), logs.get(0).getLength());
        // The map form sends each IDC's name in front of the table: "default,exp_t", or "default," for all.
        assertEquals(Collections.singletonMap("default", logs), exporter.getAllLogs("c1", "exp_t", true));
        // With no table, the map form and the list form must give the same single log for the
        // default IDC.
        List<ExporterLogFile> all = exporter.getAllLogs("c1", null, true).get("default");
        assertEquals(1, all.size());
        assertEquals(all, exporter.getAllLogs("c1", null));

        // Completing the log removes it from the listing and deletes its file.
        exporter.completeLog("c1", logs, null);
        assertTrue(exporter.getAllLogs("c1", "exp_t").isEmpty());
        assertFalse(log.exists());

        exporter.turnOffExporter();
        assertEquals(Collections.singletonMap("default", "OFF"), exporter.exporterStatus());
        // Unregistering c1 leaves only the second consumer.
        exporter.unregisterLogConsumer("c1", null);
        assertEquals(Collections.singletonList(second), exporter.listConsumers());
        // a DDL timeout of an hour still waits for the change
        LindormClientConfig hourTimeout = standIn.config();
        hourTimeout.setInt("lindorm.client.ddl.timeout", 3600000);
        // A separate service on its own config; unregistering c2 there must leave no consumers,
        // and it is closed before the shared services.
        LindormExporterService patient = new LindormExporterService(hourTimeout);
        patient.unregisterLogConsumer("c2", null);
        assertTrue(patient.listConsumers().isEmpty());
        patient.close();
        wideColumn.close();
        exporter.close();
    }
}
