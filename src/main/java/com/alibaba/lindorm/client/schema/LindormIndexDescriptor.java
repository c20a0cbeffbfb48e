package com.alibaba.lindorm.client.schema;

/**
 * Descriptor of a secondary index as the table service takes and returns it (create, describe,
 * modify). It carries exactly the members of {@link LindormSecondaryIndexDescriptor}, so it only
 * names that class for these callers.
 */
public class LindormIndexDescriptor extends LindormSecondaryIndexDescriptor {

    public LindormIndexDescriptor() {
        super();
    }

    public LindormIndexDescriptor(String indexName, String dataTableName) {
        super(indexName, dataTableName);
    }
}
