package com.alibaba.hbase.haclient.dualservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodings of the dual table node (a JSON array of table names) and of the dual trace nodes (a
 * JSON object of one client's metrics), both UTF-8.
 */
public class DualUtil {

    public static byte[] toDualTablesBytes(List<String> dualTables) {
        JsonArray array = new JsonArray();
        for (String table : dualTables) {
            array.add(table);
        }
        return array.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static List<String> toDualTables(byte[] data) throws IOException {
        try {
            List<String> tables = new ArrayList<String>();
            for (JsonElement table : JsonParser.parseString(new String(data, StandardCharsets.UTF_8))
                .getAsJsonArray()) {
                tables.add(table.getAsString());
            }
            return tables;
        } catch (RuntimeException e) {
            throw new IOException("Invalid dual tables: " + new String(data, StandardCharsets.UTF_8), e);
        }
    }

    public static byte[] toDualTraceBytes(JsonObject metrics) {
        return metrics.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The metrics JSON of a dual trace node.
     */
    public static String getDualTraceMetrics(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
