/*
 * Part of the stand-in for the database server (see StandInServer).
 */
package com.alibaba.lindorm.standin;

import com.alibaba.lindorm.client.core.AsyncDDLType;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exporter.ExporterConsumer;
import com.alibaba.lindorm.client.exporter.ExporterLogFile;
import com.alibaba.lindorm.client.exporter.FileSystemInfo;
import com.alibaba.lindorm.client.exporter.LindormIdc;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

/**
 * The exporter of the admin part: the log consumers, whether the exporter is on, and the change
 * logs of each consumer. While the exporter is on, asking for a consumer's logs of a table (or of
 * all tables) cuts a new log file of that table's cells written since its last one (cells are told
 * apart by their timestamps) into a directory of the local file system, which is the file system
 * the stand-in reports; completing a log deletes its file.
 */
class AdminExporter {

    /** The file system the log files are on. */
    static final String FILE_SYSTEM = "file:///";

    /**
     * A registered consumer: per table asked for ("" for all), the time up to which its logs are
     * cut; and its logs not completed, with the table each was cut for.
     */
    private static class Consumer {
        final ExporterConsumer             consumer;
        final long                         registered;
        final Map<String, Long>            cutUpTo = new HashMap<String, Long>();
        final Map<ExporterLogFile, String> logs    = new LinkedHashMap<ExporterLogFile, String>();

        Consumer(ExporterConsumer consumer, long registered) {
            this.consumer = consumer;
            this.registered = registered;
        }
    }

    private final StandInServer         server;
    private final Map<String, Consumer> consumers = new LinkedHashMap<String, Consumer>();
    private boolean                     on;
    private File                        directory;
    private int                         logCount;

    AdminExporter(StandInServer server) {
        this.server = server;
    }

    private Consumer consumer(String consumerId) throws DoNotRetryIOException {
        Consumer consumer = consumers.get(consumerId);
        if (consumer == null) {
            throw new DoNotRetryIOException("Consumer " + consumerId + " is not registered");
        }
        return consumer;
    }

    /** The consumer sees the cells written from now on. */
    synchronized void register(ExporterConsumer consumer) throws DoNotRetryIOException {
        if (consumer.getConsumerId() == null) {
            throw new DoNotRetryIOException("A consumer needs an id");
        }
        if (consumers.containsKey(consumer.getConsumerId())) {
            throw new DoNotRetryIOException("Consumer " + consumer.getConsumerId() + " is already registered");
        }
        consumers.put(consumer.getConsumerId(), new Consumer(consumer, System.currentTimeMillis() - 1));
    }

    synchronized void unregister(String consumerId) throws DoNotRetryIOException {
        for (ExporterLogFile log : consumer(consumerId).logs.keySet()) {
            new File(log.getPath()).delete();
        }
        consumers.remove(consumerId);
    }

    synchronized List<ExporterConsumer> list() {
        List<ExporterConsumer> result = new ArrayList<ExporterConsumer>();
        for (Consumer consumer : consumers.values()) {
            result.add(consumer.consumer);
        }
        return result;
    }

    synchronized FileSystemInfo fileSystemInfo(String consumerId) throws DoNotRetryIOException {
        consumer(consumerId);
        return new FileSystemInfo(FILE_SYSTEM, Collections.singletonMap("fs.defaultFS", FILE_SYSTEM));
    }

    /**
     * The consumer's logs of the table (its name, or "namespace.name"; null for all tables) not
     * yet completed, after cutting one of the table's cells written since its last log while the
     * exporter is on. Cells of the current millisecond wait for the next cut.
     */
    synchronized List<ExporterLogFile> logs(String consumerId, String tableName) throws IOException {
        Consumer consumer = consumer(consumerId);
        String key = tableName == null ? "" : tableName;
        if (on) {
            long from = consumer.cutUpTo.containsKey(key) ? consumer.cutUpTo.get(key) : consumer.registered;
            long cutUpTo = System.currentTimeMillis() - 1;
            List<String> lines = new ArrayList<String>();
            for (DdlPart.TableEntry table : server.getParts().ddl.allTables()) {
                String name = table.meta.getNamespace() + "." + table.meta.getTableName();
                if (tableName == null || tableName.equals(name) || tableName.equals(table.meta.getTableName())) {
                    collect(table, from, cutUpTo, lines);
                }
            }
            if (!lines.isEmpty()) {
                consumer.logs.put(write(lines), key);
            }
            consumer.cutUpTo.put(key, cutUpTo);
        }
        List<ExporterLogFile> result = new ArrayList<ExporterLogFile>();
        for (Map.Entry<ExporterLogFile, String> log : consumer.logs.entrySet()) {
            if (log.getValue().equals(key)) {
                result.add(log.getKey());
            }
        }
        return result;
    }

    /** One line a cell with a timestamp in (from, to]: table, row/family:qualifier/timestamp, value. */
    private static void collect(DdlPart.TableEntry table, long from, long to, List<String> lines) {
        String name = table.meta.getNamespace() + "." + table.meta.getTableName();
        synchronized (table.cells) {
            for (Map.Entry<byte[], CellStore.StoredRow> row : table.cells.rows().entrySet()) {
                for (Map.Entry<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> family : row.getValue()
                    .entrySet()) {
                    for (Map.Entry<byte[], NavigableMap<Long, byte[]>> qualifier : family.getValue().entrySet()) {
                        for (Map.Entry<Long, byte[]> version : qualifier.getValue().entrySet()) {
                            if (version.getKey() > from && version.getKey() <= to) {
                                lines.add(name + "\t" + Bytes.toStringBinary(row.getKey()) + "/"
                                          + Bytes.toStringBinary(family.getKey()) + ":"
                                          + Bytes.toStringBinary(qualifier.getKey()) + "/" + version.getKey() + "\t"
                                          + Bytes.toStringBinary(version.getValue()));
                            }
                        }
                    }
                }
            }
        }
    }

    private ExporterLogFile write(List<String> lines) throws IOException {
        if (directory == null) {
            directory = Files.createTempDirectory("standin-exporter-").toFile();
            directory.deleteOnExit();
        }
        File file = new File(directory, "log-" + (++logCount));
        PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8.name());
        try {
            for (String line : lines) {
                out.println(line);
            }
        } finally {
            out.close();
        }
        file.deleteOnExit();
        return new ExporterLogFile(new LindormIdc(server.getIdc()), file.getAbsolutePath(), file.length());
    }

    /** Deletes the logs, which must all be logs of the consumer. */
    synchronized void complete(String consumerId, List<ExporterLogFile> logs) throws DoNotRetryIOException {
        Consumer consumer = consumer(consumerId);
        if (!consumer.logs.keySet().containsAll(logs)) {
            throw new DoNotRetryIOException("Not logs of consumer " + consumerId + ": " + logs);
        }
        for (ExporterLogFile log : logs) {
            consumer.logs.remove(log);
            new File(log.getPath()).delete();
        }
    }

    synchronized void turn(boolean on) {
        this.on = on;
    }

    synchronized String status() {
        return on ? "ON" : "OFF";
    }

    /**
     * Every exporter operation is done at once, so one that has taken effect reports its one IDC
     * done.
     */
    synchronized Pair<Integer, Integer> operationStatus(String key, AsyncDDLType type) throws DoNotRetryIOException {
        boolean done;
        switch (type) {
            case REGISTER_CONSUMER:
                done = consumers.containsKey(key);
                break;
            case UNREGISTER_CONSUMER:
                done = !consumers.containsKey(key);
                break;
            case TURNON_EXPORTER:
                done = on;
                break;
            case TURNOFF_EXPORTER:
                done = !on;
                break;
            default:
                throw new DoNotRetryIOException(type + " is not an exporter operation");
        }
        return new Pair<Integer, Integer>(done ? 0 : 1, 1);
    }
}
