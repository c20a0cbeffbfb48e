package com.alibaba.lindorm.client.core.ipc;

import java.util.List;

/**
 * The IDCs that one request tries, in order.
 */
public class IDCRequestSequence {

    private final List<String> idcs;
    private int                next = 0;

    public IDCRequestSequence(List<String> idcs) {
        this.idcs = idcs;
    }

    public synchronized boolean hasNext() {
        return next < idcs.size();
    }

    /**
     * The next IDC to try; after the last one, the first again.
     */
    public synchronized String next() {
        if (idcs.isEmpty()) {
            return null;
        }
        return idcs.get(next++ % idcs.size());
    }
}
