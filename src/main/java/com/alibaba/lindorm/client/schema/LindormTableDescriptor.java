package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.meta.SilenceIndex;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.exception.IllegalRequestException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * LindormTableDescriptor contains the details about a table such as the descriptors of
 * all the column families, the primary key and non primary key columns and the indexes.
 */
public class LindormTableDescriptor extends DescriptorAttributes
                                                   implements
                                                   Comparable<LindormTableDescriptor> {
    private String                                   name;
    /**
     * Keyed by byte-array contents through Bytes.BYTES_COMPARATOR, so two distinct arrays with the
     * same bytes find the same family; a plain hash map would compare array identity instead.
     */
    private Map<byte[], ColumnFamilyDescriptor>      families = new TreeMap<byte[], ColumnFamilyDescriptor>(
                                                                  Bytes.BYTES_COMPARATOR);

    /**
     * Null until setPkColumns or addPkColumn is called; getSchema and equals accept a descriptor
     * with no primary key list.
     */
    private List<PrimaryKeySchema>                   pkColumns;
    /**
     * Null until set or added to; getSchema and equals accept it unset just like pkColumns.
     */
    private List<ColumnSchema>                       nonPkColumns;

    /**
     * Index fields start as shared immutable empty collections, so reads never see null, but
     * adding to them fails until a setter installs a mutable list or map.
     */
    private List<LindormIndexDescriptor>             indexes  = Collections.emptyList();

    private List<String>                             indexNames = Collections.emptyList();
    private Map<Byte, String>                        indexIds   = Collections.emptyMap();

    private Map<String, SilenceIndex>                 silenceIndexs = Collections
                                                                       .emptyMap();

    protected int                                    metaVersion;

    private String                                   searchIndexConfig;

    public LindormTableDescriptor() {
        init();
    }

    /**
     * Both constructors call this, so filtering starts disabled on every new descriptor.
     */
    private void init() {
        tableAttributes.setAllowFiltering(false);
    }

    /**
     * Construct a table descriptor specifying the table name
     * @param name table name
     */
    public LindormTableDescriptor(String name) {
        this.name = name;
        init();
    }

    /**
     * @return Name of this table
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPkColumns(List<PrimaryKeySchema> pkColumns) {
        this.pkColumns = pkColumns;
    }

    /**
     * Creates the list lazily on first add; a list passed to setPkColumns is appended to in place.
     */
    public void addPkColumn(PrimaryKeySchema onePk) {
        if (pkColumns == null) {
            pkColumns = CollectionUtils.newArrayList();
        }
        pkColumns.add(onePk);
    }

    public List<PrimaryKeySchema> getPkColumns() {
        return pkColumns;
    }

    public void setNonPkColumns(List<ColumnSchema> nonPkColumns) {
        this.nonPkColumns = nonPkColumns;
    }

    public void addNonPkcolumn(ColumnSchema nonPk) {
        if (nonPkColumns == null) {
            nonPkColumns = CollectionUtils.newArrayList();
        }
        nonPkColumns.add(nonPk);
    }

    public List<ColumnSchema> getNonPkColumns() {
        return nonPkColumns;
    }

    /**
     * Adds a family to this descriptor
     *
     * @param family ColumnFamilyDescriptor of family to add.
     */
    public void addFamily(final ColumnFamilyDescriptor family) {
        // A family with the same name replaces the earlier one rather than being added twice.
        this.families.put(family.getName(), family);
    }

    /**
     * Removes the ColumnFamilyDescriptor with name specified by the parameter column
     * from this table descriptor
     *
     * @param column Name of the column family to be removed.
     * @return true if a family with the passed name was removed.
     */
    public boolean removeFamily(final byte[] column) {
        ColumnFamilyDescriptor f = this.families.remove(column);
        return f == null ? false : true;
    }

    /**
     * Removes the ColumnFamilyDescriptor with name specified by the parameter column
     * from this table descriptor
     *
     * @param column Name of the column family to be removed.
     * @return true if a family with the passed name was removed.
     */
    public boolean removeFamily(final String column) {
        return removeFamily(Bytes.toBytes(column));
    }

    public boolean hasFamily(final byte[] familyName) {
        return families.containsKey(familyName);
    }

    public boolean hasFamily(final String family) {
        return hasFamily(Bytes.toBytes(family));
    }

    /**
     * Clears before copying, so the result holds only the given families; a later entry with a
     * repeated name overwrites the earlier one.
     */
    public void setFamilies(final List<ColumnFamilyDescriptor> families) {
        this.families.clear();
        for (ColumnFamilyDescriptor f : families) {
            this.families.put(f.getName(), f);
        }
    }

    /**
     * Returns a new list in name order, so changing it does not alter this descriptor.
     */
    public List<ColumnFamilyDescriptor> getFamilies() {
        List<ColumnFamilyDescriptor> ret = new ArrayList<ColumnFamilyDescriptor>(
                                                                                  families.size());
        ret.addAll(families.values());
        return ret;
    }

    /**
     * Returns the ColumnFamilyDescriptor for a specific column family with name of 'name'
     *
     * @param column Column family name
     * @return Column descriptor for the passed family name, or null if there is none.
     */
    public ColumnFamilyDescriptor getFamily(final byte[] column) {
        return this.families.get(column);
    }

    /**
     * Returns the ColumnFamilyDescriptor for a specific column family with name of 'name'
     *
     * @param column Column family name
     * @return Column descriptor for the passed family name, or null if there is none.
     */
    public ColumnFamilyDescriptor getFamily(final String column) {
        return getFamily(Bytes.toBytes(column));
    }

    public int getMetaVersion() {
        return this.metaVersion;
    }

    public void setMetaVersion(int snapId) {
        this.metaVersion = snapId;
    }

    public List<LindormIndexDescriptor> getIndexes() {
        return this.indexes;
    }

    public List<String> getIndexNames() {
        return this.indexNames;
    }

    public Map<Byte, String> getIndexIds() {
        return this.indexIds;
    }

    public Map<String, SilenceIndex> getSilenceIndexs() {
        return this.silenceIndexs;
    }

    public String getIndexDescription() {
        StringBuilder str = new StringBuilder();
        str.append(" Indexes: {");
        if (!indexes.isEmpty()) {
            for (LindormIndexDescriptor lid : this.indexes) {
                str.append("[");
                str.append(lid.toString());
                str.append("],");
            }
            // Drops the trailing comma after the last entry; only done when something was
            // appended, so an empty set prints as "{}".
            str.setLength(str.length() - 1);
        }
        str.append("}");
        return str.toString();
    }

    private String printSearchIndexInfo() {
        StringBuilder str = new StringBuilder();
        str.append(" Search Indexes: {");
        if (null != searchIndexConfig) {
            str.append("[");
            str.append(searchIndexConfig);
            str.append("]");
        }
        str.append("}");
        return str.toString();
    }

    public String getSchema() {
        StringBuilder str = new StringBuilder();

        str.append("Table [");
        str.append(this.name);
        str.append("], MetaVerion: ");
        str.append(this.metaVersion);
        str.append(", Consistency [");
        str.append(this.getConsistencyType());
        str.append("] , families:[");
        // With no families the placeholder "SYS," is written so the shared trailing-comma trim
        // always removes a comma rather than the opening bracket.
        if (this.families.isEmpty()) {
            str.append("SYS");
            str.append(",");
        } else {
            for (ColumnFamilyDescriptor f : this.families.values()) {
                str.append(f.toString());
                str.append(",");
            }
        }
        // Removes the final comma of the family list, e.g. "f1,f2," becomes "f1,f2".
        str.setLength(str.length() - 1);
        str.append("]");

        str.append(", PK:");
        str.append(this.pkColumns == null ? 0 : this.pkColumns.size());
        str.append("[");
        if (this.pkColumns != null && !this.pkColumns.isEmpty()) {
            for (PrimaryKeySchema pks : this.pkColumns) {
                str.append(pks.toString());
                str.append(",");
            }
            // Drops the trailing comma; an empty or unset list prints "PK:0[]".
            str.setLength(str.length() - 1);
        }
        str.append("]");

        str.append(", nonPK:");
        str.append(this.nonPkColumns == null ? 0 : this.nonPkColumns.size());
        str.append("[");
        if (this.nonPkColumns != null && !this.nonPkColumns.isEmpty()) {
            for (ColumnSchema cs : this.nonPkColumns) {
                str.append(cs.toString());
                str.append(",");
            }
            // Same trim as for the primary key; an empty list prints "nonPK:0[]".
            str.setLength(str.length() - 1);
        }
        str.append("]");

        return str.toString();
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append(getSchema());
        str.append(",");
        str.append(printSearchIndexInfo());
        str.append(",");
        str.append(getIndexDescription());
        str.append(", TABLE_ATTR: ");
        str.append(this.tableAttributes.toString());
        str.append(", FAMILY_ATTR: ");
        str.append(this.familyAttributes.toString());
        return str.toString();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof LindormTableDescriptor)) {
            return false;
        }
        LindormTableDescriptor other = (LindormTableDescriptor) obj;

        // Column lists are checked here because compareTo looks only at name and metaVersion;
        // hashCode uses only name and metaVersion, which equal descriptors share.
        if (this.pkColumns == null ? other.pkColumns != null : !this.pkColumns.equals(other.pkColumns)) {
            return false;
        }

        if (this.nonPkColumns == null ? other.nonPkColumns != null : !this.nonPkColumns.equals(other.nonPkColumns)) {
            return false;
        }
        return (compareTo((LindormTableDescriptor) obj) == 0);
    }

    @Override
    public int hashCode() {
        int h = (this.name == null ? 0 : this.name.hashCode());
        return 31 * h + this.metaVersion;
    }

    // Comparable

    @Override
    public int compareTo(final LindormTableDescriptor other) {
        int result = 0;
        if (this.name == null) {
            result = (other.name == null ? 0: -1);
        } else {
            result = (other.name == null ? 1 : this.name.compareTo(other.name));
        }
        if (result == 0) {
            // Plain subtraction; versions far apart, e.g. Integer.MAX_VALUE and -1, overflow and
            // flip the sign.
            result = metaVersion - other.metaVersion;
        }
        return result;
    }

    public void setIndexes(List<LindormIndexDescriptor> indexList) {
        this.indexes = indexList;
    }

    public void setIndexNames(List<String> indexNameList) {
        this.indexNames = indexNameList;
    }

    public void setIndexIds(Map<Byte, String> indexIdMap) {
        this.indexIds = indexIdMap;
    }

    public void setSilenceIndex(Map<String, SilenceIndex> indexes) {
        this.silenceIndexs = indexes;
    }

    public void setSearchIndexConfig(String searchIndexConfig) {
        this.searchIndexConfig = searchIndexConfig;
    }

    public final String getSearchIndexConfig() {
        return searchIndexConfig;
    }

    /**
     * Attributes go to the named family's own attribute set; an unknown family name is rejected
     * rather than created.
     */
    @Override
    public void setFamilyAttributes(byte[] familyName, String key, String value) throws IllegalRequestException {
        ColumnFamilyDescriptor desc = getFamily(familyName);
        if (desc == null) {
            throw new IllegalRequestException("Unknown family name " + Bytes.toStringBinary(familyName));
        }
        desc.getFamilyAttributes().setAttribute(key, value);
    }
}
