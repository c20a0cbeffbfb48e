/*
 * Carries the index definitions of one table, its namespace and table name plus one list of
 * secondary and one list of search index descriptors, to and from a binary stream. writeTo writes
 * the inherited fields, then the two names, then each list as a variable-length count followed by
 * its entries; readFrom reads the same order and rebuilds both lists. Alongside these wire-form
 * lists the class keeps converted lists of public descriptor objects derived from them. readFrom
 * builds the converted lists eagerly, and the getters build them lazily while they are still null.
 * Lookups and getters are synchronized on the instance.
 */
package com.alibaba.lindorm.client.core.tableservice.index;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.schema.LindormSearchIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormSecondaryIndexDescriptor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IndexList extends VersionedObjectWithAttributes {

    private String                          namespace;
    private String                          tableName;
    /**
     * Wire-form descriptors: these are what writeTo serializes and what the converted lists are
     * built from.
     */
    private List<LSecondaryIndexDescriptor> secondaryIndexDescriptorList = new ArrayList<LSecondaryIndexDescriptor>();
    private List<LSearchIndexDescriptor>    searchIndexDescriptorList    = new ArrayList<LSearchIndexDescriptor>();
    /**
     * Converted forms of the wire lists, null until first built. Once built they are reused, and
     * only readFrom or a null value causes a rebuild, so entries added through the add methods
     * after a build are not in the cached list.
     */
    private List<LindormSecondaryIndexDescriptor> secondaryIndexList;
    private List<LindormSearchIndexDescriptor>    searchIndexList;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Appends to the wire list only. Duplicates are kept, and a lookup by name returns the first
     * match.
     */
    public void addSecondaryIndexDescriptor(LSecondaryIndexDescriptor secondaryIndexDescriptor) {
        secondaryIndexDescriptorList.add(secondaryIndexDescriptor);
    }

    public void addSearchIndexDescriptor(LSearchIndexDescriptor searchIndexDescriptor) {
        searchIndexDescriptorList.add(searchIndexDescriptor);
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // Runs before anything is written, so any attribute values it sets are in place when
        // super.writeTo writes the inherited part.
        setupAttributes();

        super.writeTo(out);
        WritableUtils.writeString(out, namespace);
        WritableUtils.writeString(out, tableName);

        // A null list is written as count 0, so readFrom, which always expects a count at this
        // point, stays aligned with the stream.
        if (null != secondaryIndexDescriptorList) {
            WritableUtils.writeVInt(out, secondaryIndexDescriptorList.size());
            for (int i = 0; i < secondaryIndexDescriptorList.size(); i++) {
                secondaryIndexDescriptorList.get(i).writeTo(out);
            }
        } else {
            WritableUtils.writeVInt(out, 0);
        }

        if (null != searchIndexDescriptorList) {
            WritableUtils.writeVInt(out, searchIndexDescriptorList.size());
            for (int i = 0; i < searchIndexDescriptorList.size(); i++) {
                searchIndexDescriptorList.get(i).writeTo(out);
            }
        } else {
            WritableUtils.writeVInt(out, 0);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        // Fields are read in exactly the order writeTo wrote them: inherited part, namespace,
        // table name, secondary count and entries, then search count and entries.
        super.readFrom(in);
        namespace = WritableUtils.readString(in);
        tableName = WritableUtils.readString(in);
        final int secondaryIndexSize = WritableUtils.readVInt(in);
        // With a count of 0 an empty list replaces the descriptors of any earlier read.
        if (secondaryIndexSize > 0) {
            // Presized to the count just read. Entries are appended in stream order, so list
            // positions survive a write and read round trip.
            secondaryIndexDescriptorList = new ArrayList<LSecondaryIndexDescriptor>(secondaryIndexSize);
            for (int i = 0; i < secondaryIndexSize; i++) {
                LSecondaryIndexDescriptor tmp = new LSecondaryIndexDescriptor();
                tmp.readFrom(in);
                secondaryIndexDescriptorList.add(tmp);
            }
        } else {
            secondaryIndexDescriptorList = new ArrayList<LSecondaryIndexDescriptor>();
        }
        final int searchIndexSize = WritableUtils.readVInt(in);
        if (searchIndexSize > 0) {
            searchIndexDescriptorList = new ArrayList<LSearchIndexDescriptor>(searchIndexSize);
            for (int i = 0; i < searchIndexSize; i++) {
                LSearchIndexDescriptor tmp = new LSearchIndexDescriptor();
                tmp.readFrom(in);
                searchIndexDescriptorList.add(tmp);
            }
        } else {
            searchIndexDescriptorList = new ArrayList<LSearchIndexDescriptor>();
        }

        // Rebuilt here rather than lazily so that the converted lists match the wire lists just
        // read and replace any lists built earlier.
        initSecondaryIndexList();
        initSearchIndexList();

        initFromAttributes();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Namespace [" + namespace + "], ");
        builder.append("Table [" + tableName + "]\n\n");

        builder.append("Secondary Index List {\n");
        int count = 0;
        // Goes through the getters, which build the converted lists if they are still null.
        // Entries are numbered from 1, e.g. two secondary indexes print as 1.[...] and 2.[...],
        // each on its own line.
        for (LindormSecondaryIndexDescriptor descriptor : getSecondaryIndexDescriptorList()) {
            builder.append(++count + ".");
            builder.append("[");
            builder.append(descriptor);
            builder.append("]\n");
        }
        builder.append("}\n\n");

        builder.append("Search Index List {\n");
        count = 0;
        for (LindormSearchIndexDescriptor descriptor : getSearchIndexDescriptorList()) {
            builder.append(++count + ".");
            builder.append("[");
            builder.append(descriptor);
            builder.append("]\n");
        }
        builder.append("}\n");
        return builder.toString();
    }

    private void setupAttributes() throws IOException {

    }

    private void initFromAttributes() throws IOException {

    }

    /**
     * Builds a fresh list on each call, holding one converted descriptor per wire entry in the
     * same order.
     */
    private synchronized void initSecondaryIndexList() {
        secondaryIndexList = new ArrayList<LindormSecondaryIndexDescriptor>(secondaryIndexDescriptorList.size());
        for (int i = 0; i < secondaryIndexDescriptorList.size(); i++) {
            secondaryIndexList.add(secondaryIndexDescriptorList.get(i).toLindormSecondaryIndexDescriptor());
        }
    }

    public synchronized LindormSecondaryIndexDescriptor getSecondaryIndexDescriptor(String indexName) {
        // A null or empty name is rejected with IllegalArgumentException before any list is built.
        if (StringUtils.isNullOrEmpty(indexName)) {
            throw new IllegalArgumentException("Index name is illegal:" + indexName);
        }

        if (null == secondaryIndexList) {
            initSecondaryIndexList();
        }

        // Linear scan using case-sensitive equals. The first matching name wins, and null is
        // returned when no entry matches.
        for (LindormSecondaryIndexDescriptor indexDescriptor : secondaryIndexList) {
            if (indexDescriptor.getIndexName().equals(indexName)) {
                return indexDescriptor;
            }
        }
        return null;
    }

    /**
     * Returns the cached list itself, not a copy.
     */
    public synchronized List<LindormSecondaryIndexDescriptor> getSecondaryIndexDescriptorList() {
        if (null == secondaryIndexList) {
            initSecondaryIndexList();
        }
        return secondaryIndexList;
    }

    /**
     * Same conversion as for secondary indexes, applied to the search index list.
     */
    private synchronized void initSearchIndexList() {
        searchIndexList = new ArrayList<LindormSearchIndexDescriptor>(searchIndexDescriptorList.size());
        for (int i = 0; i < searchIndexDescriptorList.size(); i++) {
            searchIndexList.add(searchIndexDescriptorList.get(i).toLindormSearchIndexDescriptor());
        }
    }

    /**
     * Same contract as the secondary lookup: a null or empty name throws, the first exact match is
     * returned, and otherwise the result is null.
     */
    public synchronized LindormSearchIndexDescriptor getSearchIndexDescriptor(String indexName) {
        if (StringUtils.isNullOrEmpty(indexName)) {
            throw new IllegalArgumentException("Index name is illegal:" + indexName);
        }

        if (null == searchIndexList) {
            initSearchIndexList();
        }

        for (LindormSearchIndexDescriptor indexDescriptor : searchIndexList) {
            if (indexDescriptor.getIndexName().equals(indexName)) {
                return indexDescriptor;
            }
        }
        return null;
    }

    public synchronized List<LindormSearchIndexDescriptor> getSearchIndexDescriptorList() {
        if (null == searchIndexList) {
            initSearchIndexList();
        }
        return searchIndexList;
    }

}
