package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.core.tableservice.index.LSecondaryIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;

/**
 * The secondary index sent by createIndex and createLocalIndex. It has the fields and wire form of
 * {@link LSecondaryIndexDescriptor}, under the name the table service protocol uses.
 */
public class LIndexDescriptor extends LSecondaryIndexDescriptor {

    /** For deserialization */
    public LIndexDescriptor() {
    }

    public LIndexDescriptor(String namespace, LindormIndexDescriptor indexDescriptor) {
        super(namespace, indexDescriptor);
    }
}
