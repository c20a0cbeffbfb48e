package com.alibaba.lindorm.client.core.search;

import com.alibaba.lindorm.client.core.utils.SearchQueryConstants;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A query against a search index, as request parameters: each name (see
 * {@link SearchQueryConstants}, e.g. "q", "fq", "sort") with one or more values. It travels inside
 * a select as bytes: a count of parameters, then each name, its count of values and the values.
 */
public class SearchQuery {

    private Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();

    public SearchQuery() {
    }

    /**
     * Replaces the values of a parameter; no values removes it.
     */
    public SearchQuery set(String name, String... values) {
        if (values == null || values.length == 0) {
            params.remove(name);
        } else {
            params.put(name, new ArrayList<String>(Arrays.asList(values)));
        }
        return this;
    }

    public SearchQuery add(String name, String... values) {
        List<String> list = params.get(name);
        if (list == null) {
            list = new ArrayList<String>();
            params.put(name, list);
        }
        Collections.addAll(list, values);
        return this;
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        WritableUtils.writeVInt(out, params.size());
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            WritableUtils.writeString(out, e.getKey());
            WritableUtils.writeVInt(out, e.getValue().size());
            for (String value : e.getValue()) {
                WritableUtils.writeString(out, value);
            }
        }
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Replaces the parameters with those read from bytes made by {@link #toBytes()}.
     */
    public SearchQuery fromBytes(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int size = WritableUtils.readVInt(in);
        params = new LinkedHashMap<String, List<String>>();
        for (int i = 0; i < size; i++) {
            String name = WritableUtils.readString(in);
            int count = WritableUtils.readVInt(in);
            List<String> values = new ArrayList<String>(count);
            for (int j = 0; j < count; j++) {
                values.add(WritableUtils.readString(in));
            }
            params.put(name, values);
        }
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SearchQuery && params.equals(((SearchQuery) obj).params);
    }

    @Override
    public int hashCode() {
        return params.hashCode();
    }

    @Override
    public String toString() {
        return "SearchQuery" + params;
    }
}
