package com.alibaba.lindorm.client.core.utils;

/**
 * Two values. A kind of HBase's Pair, so it can be used where that is expected.
 */
public class Pair<T1, T2> extends org.apache.hadoop.hbase.util.Pair<T1, T2> {

    private static final long serialVersionUID = -4623759123694163523L;

    public Pair(T1 first, T2 second) {
        super(first, second);
    }
}
