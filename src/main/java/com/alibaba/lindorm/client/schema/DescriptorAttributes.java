/*
 * Holds a table's table-level and family-level settings in two mutable attribute objects and
 * exposes typed getters and setters that forward to them. Table-wide options such as consistency,
 * mutability, timeouts and codec go to tableAttributes. Storage options such as compression, TTL,
 * versions and cold/hot layering go to familyAttributes. Many setters return this so calls can be
 * chained, while others return void. The leader-balance accessors require the consistency type to
 * be Strong already, so setConsistencyType must be called before them. Subclasses decide how an
 * attribute is set on a named custom family.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.meta.FamilyAttributes;
import com.alibaba.lindorm.client.core.meta.TableAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.BytesKeyAttributes;
import com.alibaba.lindorm.client.exception.IllegalRequestException;

import java.util.concurrent.TimeUnit;

/**
 * A convenience class to wrap the set of property (table, column family and column group)
 * manipulation methods.
 */
public abstract class DescriptorAttributes {
    /**
     * Each instance starts with its own fresh attribute objects. The getters return these same
     * objects, so changes made through them show up in this descriptor.
     */
    protected FamilyAttributes  familyAttributes = new FamilyAttributes();
    protected TableAttributes   tableAttributes  = new TableAttributes();
    /**
     * Stays null until setOtherAttributes is called, so getOtherAttributes can return null.
     */
    protected BytesKeyAttributes otherAttributes = null;

    /** Checks whether dynamic columns are enabled on this table. */
    public boolean isDynamicColumnsEnabled() {
        // Reads straight from the table attributes; nothing is cached in this class.
        return tableAttributes.isDynamicColumnsEnabled();
    }

    /** Sets whether dynamic columns are enabled on this table. */
    public void setDynamicColumnsEnabled(boolean enabled) {
        tableAttributes.setDynamicColumnsEnabled(enabled);
    }

    /**
     * Set the general glitch timeout value of the table.
     *
     * @param timeout The glitch timeout
     */
    public void setGlitchTimeout(int timeout) {
        tableAttributes.setGlitchTimeout(timeout);
    }

    public int getGlitchTimeout() {
        return tableAttributes.getGlitchTimeout();
    }

    /**
     * Set the timeout value used on a table for the operations that write to it.
     *
     * @param timeout The write glitch timeout
     */
    public void setWriteGlitchTimeout(int timeout) {
        tableAttributes.setWriteGlitchTimeout(timeout);
    }

    public int getWriteGlitchTimeout() {
        return tableAttributes.getWriteGlitchTimeout();
    }

    public void setReadGlitchTimeout(int timeout) {
        tableAttributes.setReadGlitchTimeout(timeout);
    }

    public int getReadGlitchTimeout() {
        return tableAttributes.getReadGlitchTimeout();
    }

    /**
     * Set the mutability attribute for the table.
     *
     * @param mutability type of the table
     */
    public void setMutability(Mutability mutability) {
        tableAttributes.setMutability(mutability);
    }

    public void setMutability(String mutabilityS) {
        // The string is parsed by Mutability.getMutability, and the parsed value, not the raw
        // string, is what gets stored.
        Mutability mutability = Mutability.getMutability(mutabilityS);
        tableAttributes.setMutability(mutability);
    }

    public Mutability getMutability() {
        return this.tableAttributes.getMutability();
    }

    /**
     * Set the data codec of the table.
     *
     * @param codec data codec
     */
    public void setDataCodec(DataCodec codec) {
        tableAttributes.setDataCodec(codec);
    }

    public void setDataCodec(String codecS) {
        // Resolves the codec by name through DataCodec.valueOf, then reuses the typed setter, so
        // both overloads end in the same store.
        DataCodec codec = DataCodec.valueOf(codecS);
        this.setDataCodec(codec);
    }

    public DataCodec getDataCodec() {
        return tableAttributes.getDataCodec();
    }

    public void setUsingHashEngine(boolean enableHash) {
        tableAttributes.setUsingHashEngine(enableHash);
    }

    public boolean isHashTable() {
        return tableAttributes.isHashTable();
    }

    /**
     * Enable leader balancing for the current table.
     * Only a Strong consistent table supports this feature.
     * @param enabled if true, leader balancing is enabled
     * @throws IllegalArgumentException if the table is not strongly consistent
     */
    @Deprecated
    public void setLeaderBalance(boolean enabled) throws IllegalArgumentException {
        // Checked against whatever consistency type is set at this moment, so
        // setConsistencyType(Strong) has to come first. When the check fails the flag is left as
        // it was and the exception reaches the caller.
        if (tableAttributes.getConsistencyType() != TableAttributes.ConsistencyType.Strong) {
            throw new IllegalArgumentException("Leader balance attributes should only be set on a strong consistent table, current type: " + tableAttributes.getConsistencyType());
        }
        tableAttributes.setLeaderBalance(enabled);
    }

    /**
     * @return the leader balance attribute of the current table
     */
    @Deprecated
    public boolean isLeaderBalanceEnabled() throws IllegalArgumentException {
        // The getter enforces the same rule and throws rather than returning false for a table
        // that is not Strong.
        if (tableAttributes.getConsistencyType() != TableAttributes.ConsistencyType.Strong) {
            throw new IllegalArgumentException("Leader balance attributes should only be checked on a strong consistent table, current type: " + tableAttributes.getConsistencyType());
        }
        return tableAttributes.isLeaderBalanceEnabled();
    }

    public DescriptorAttributes setLeaderBalanceType(TableAttributes.LeaderBalanceType type) {
        // Same Strong-consistency precondition as setLeaderBalance. On failure nothing is stored.
        if (tableAttributes.getConsistencyType() != TableAttributes.ConsistencyType.Strong) {
            throw new IllegalArgumentException("Leader balance attributes should only be checked on a strong consistent table, current type: " + tableAttributes.getConsistencyType());
        }
        tableAttributes.setLeaderBalanceType(type);
        return this;
    }

    public void setLeaderBalanceType(String leaderBalanceTypeS) {
        // Parses the name, then goes through the typed setter, so the Strong check applies to the
        // string form too.
        TableAttributes.LeaderBalanceType type = TableAttributes.LeaderBalanceType.getBalanceType(leaderBalanceTypeS);
        this.setLeaderBalanceType(type);
    }

    public TableAttributes.LeaderBalanceType getLeaderBalanceType() {
        return tableAttributes.getLeaderBalanceType();
    }

    public DescriptorAttributes setConsistencyType(TableAttributes.ConsistencyType consistencyType) {
        // No validation here. Setting Strong is what makes the leader-balance accessors above
        // usable.
        this.tableAttributes.setConsistencyType(consistencyType);
        return this;
    }

    public void setConsistencyType(String consistencyTypeS) {
        // Unlike the typed overload, this one returns void and cannot be chained.
        TableAttributes.ConsistencyType consistencyType = TableAttributes.ConsistencyType.getConsistencyType(consistencyTypeS);
        this.tableAttributes.setConsistencyType(consistencyType);
    }

    public TableAttributes.ConsistencyType getConsistencyType() {
        return this.tableAttributes.getConsistencyType();
    }

    public DescriptorAttributes setRefSplitAllowed(boolean enable) {
        tableAttributes.setRefSplitAllowed(enable);
        return this;
    }

    public boolean isRefSplitAllowed() {
        // The underlying value is a boxed Boolean, which may be null when the option was never
        // set.
        Boolean allowed = tableAttributes.isRefSplitAllowed();

        // Null is reported as false, so an unset option reads as disallowed instead of causing an
        // unboxing error.
        return allowed == null ? false : allowed;
    }

    public DescriptorAttributes setMaxPkColumnLength(int maxPkColumnLength) {
        tableAttributes.setMaxPkColumnLength(maxPkColumnLength);
        return this;
    }

    public int getMaxPkColumnLength() {
        return tableAttributes.getMaxPkColumnLength();
    }

    /**
     * Set the max column size for non-pk columns on table.
     * @param maxNonPkColumnLength the limit on maximum non pk column length
     */
    public DescriptorAttributes setMaxNonPkColumnLength(int maxNonPkColumnLength) {
        tableAttributes.setMaxNonPkColumnLength(maxNonPkColumnLength);
        return this;
    }

    /**
     * @return the max column length for non-pk columns
     */
    public int getMaxNonPkColumnLength() {
        return tableAttributes.getMaxNonPkColumnLength();
    }

    public DescriptorAttributes setDeferredLogFlush(boolean defer) {
        tableAttributes.setDeferredLogFlush(defer);
        return this;
    }

    public boolean isDeferredLogFlush() {
        return tableAttributes.isDeferredLogFlush();
    }

    public DescriptorAttributes setWalEditWithFullData(boolean enabled) {
        // Forwards to the full-row setting of TableAttributes; the data/row difference is only in
        // the names of this wrapper.
        tableAttributes.setWalEditWithFullRow(enabled);
        return this;
    }

    public boolean isWalEditWithFullData() {
        return tableAttributes.isWalEditWithFullRow();
    }

    public DescriptorAttributes setFullRowEditCarryLatestData(boolean carried) {
        tableAttributes.setFullRowEditCarryLatestData(carried);
        return this;
    }

    public boolean isFullRowEditCarryLatestData() {
        return tableAttributes.isFullRowEditCarryLatestData();
    }

    /**
     * Set allowFiltering attribute of this table
     */
    public void setAllowFiltering(boolean value) {
        tableAttributes.setAllowFiltering(value);
    }

    /**
     * @return allowFiltering attribute of this table
     */
    public boolean isAllowFiltering() {
        return tableAttributes.isAllowFiltering();
    }

    /**
     * Set read only attribute of this table.
     * @param value
     */
    public void setReadOnly(boolean value) {
        tableAttributes.setReadOnly(value);
    }

    public boolean isReadOnly() {
        return tableAttributes.isReadOnly();
    }

    /**
     * Set the size of the memstore after which a flush to store files should be initiated
     * @param value
     */
    public void setMemStoreFlushSize(long value) {
        tableAttributes.setMemStoreFlushSize(value);
    }

    public long getMemStoreFlushSize() {
        return tableAttributes.getMemStoreFlushSize();
    }

    public DescriptorAttributes setConflictResolver(String resolver) {
        // Two overloads: a raw string form and a ConflictResolverSchema form. The getter returns
        // the schema form as TableAttributes provides it.
        tableAttributes.setConflictResolver(resolver);
        return this;
    }

    public DescriptorAttributes setConflictResolver(ConflictResolverSchema resolver) {
        tableAttributes.setConflictResolver(resolver);
        return this;
    }

    public ConflictResolverSchema getConflictResolver() {
        return this.tableAttributes.getConflictResolver();
    }

    public boolean isSkipReplicaConsensus() {
        return this.tableAttributes.isSkipReplicaConsensus();
    }

    public void setSkipReplicaConsensus(boolean skipReplicaConsensus) {
        this.tableAttributes.setSkipReplicaConsensus(skipReplicaConsensus);
    }

    public DescriptorAttributes setBloomFilterType(String bloomFilter) {
        // From here on, settings go to the family attributes rather than the table attributes.
        this.familyAttributes.setBloomFilterType(bloomFilter);
        return this;
    }

    public String getBloomFilterType() {
        return this.familyAttributes.getBloomFilterType();
    }

    public boolean isBFOptimizeOnMajor() {
        return this.familyAttributes.isBFOptimizeOnMajor();
    }

    public DescriptorAttributes setBFOptimizeOnMajor(String shouldOptimize) {
        // Takes a string while the getter returns a boolean; turning one into the other is left to
        // FamilyAttributes.
        this.familyAttributes.setBFOptimizeOnMajor(shouldOptimize);
        return this;
    }

    public DescriptorAttributes setCompression(String compression) {
        this.familyAttributes.setCompression(compression);
        return this;
    }

    public String getCompression() {
        return this.familyAttributes.getCompression();
    }

    public DescriptorAttributes setCompressionCompact(String compression) {
        this.familyAttributes.setCompressionCompact(compression);
        return this;
    }

    public String getCompressionCompact() {
        return familyAttributes.getCompressionCompact();
    }

    public DescriptorAttributes setCompactionCompressionLevel(short level) {
        this.familyAttributes.setCompactionCompressionLevel(level);
        return this;
    }

    public short getCompactionCompressionLevel() {
        return this.familyAttributes.getCompactionCompressionLevel();
    }

    public DescriptorAttributes setDataBlockEncoding(String encoding) {
        this.familyAttributes.setDataBlockEncoding(encoding);
        return this;
    }

    public String getDataBlockEncoding() {
        return this.familyAttributes.getDataBlockEncoding();
    }

    public DescriptorAttributes setDfsReplication(short dfsReplication) {
        this.familyAttributes.setDfsReplication(dfsReplication);
        return this;
    }

    public short getDfsReplication() {
        return this.familyAttributes.getDfsReplication();
    }

    public DescriptorAttributes setStorageType(String storageType) {
        this.familyAttributes.setStorageType(storageType);
        return this;
    }

    public String getStorageType() {
        return this.familyAttributes.getStorageType();
    }

    public DescriptorAttributes setStorageTypeCompact(String storageType) {
        this.familyAttributes.setStorageTypeCompact(storageType);
        return this;
    }

    public String getStorageTypeCompact() {
        return this.familyAttributes.getStorageTypeCompact();
    }

    public DescriptorAttributes setTimeToLive(int ttl, TimeUnit unit) {
        // TimeUnit.toSeconds truncates, so finer units lose their fraction. For example, 2 DAYS
        // gives 172800 seconds and 1500 MILLISECONDS gives 1. The long result is then narrowed to
        // int.
        int seconds = (int) unit.toSeconds(ttl);

        this.familyAttributes.setTimeToLive(seconds);
        return this;
    }

    public int getTimeToLive() {
        // Returns seconds, whatever unit was passed to the setter.
        return this.familyAttributes.getTimeToLive();
    }

    public DescriptorAttributes setMaxVersions(int maxVersions) {
        this.familyAttributes.setMaxVersions(maxVersions);
        return this;
    }

    public int getMaxVersions() {
        return this.familyAttributes.getMaxVersions();
    }

    public DescriptorAttributes setMinVersions(int minVersions) {
        this.familyAttributes.setMinVersions(minVersions);
        return this;
    }

    public int getMinVersions() {
        return this.familyAttributes.getMinVersions();
    }

    public DescriptorAttributes setMemstoreFilterType(String type) {
        this.familyAttributes.setMemStoreFilterType(type);

        return this;
    }

    public String getMemstoreFilterType() {
        return this.familyAttributes.getMemstoreFilterType();
    }

    public DescriptorAttributes setTimeToPurgeDeletes(long timeToPurgeDelete, TimeUnit unit) {
        // Stored in milliseconds, so 2 MINUTES gives 120000. TimeUnit.toMillis saturates at
        // Long.MAX_VALUE instead of overflowing.
        long ms = unit.toMillis(timeToPurgeDelete);

        this.familyAttributes.setTimeToPurgeDeletes(ms);
        return this;
    }

    public long getTimeToPurgeDeletes() {
        // The result is in milliseconds, not in the unit given to the setter.
        return this.familyAttributes.getTimeToPurgeDeletes();
    }

    public DescriptorAttributes setInMemory(boolean inMemory) {
        this.familyAttributes.setInMemory(inMemory);
        return this;
    }

    public boolean isInMemory() {
        return this.familyAttributes.isInMemory();
    }

    public DescriptorAttributes setBlockCacheEnabled(boolean enabled) {
        this.familyAttributes.setBlockCacheEnabled(enabled);
        return this;
    }

    public boolean isBlockCacheEnabled() {
        return this.familyAttributes.isBlockCacheEnabled();
    }

    public DescriptorAttributes setBlockSize(int blockSize) {
        this.familyAttributes.setBlockSize(blockSize);
        return this;
    }

    public int getBlockSize() {
        return this.familyAttributes.getBlockSize();
    }

    public DescriptorAttributes setColdHotSeparateBoundary(String config) {
        this.familyAttributes.setColdHotSeparateBoundary(config);
        return this;
    }

    public String getColdHotSeparateBoundary() {
        return this.familyAttributes.getColdHotSeparateBoundary();
    }

    public DescriptorAttributes setColdHotLayerConfig(int i, String config) {
        // The layer index i is passed through unchanged; its valid range is decided by
        // FamilyAttributes.
        this.familyAttributes.setColdHotLayerConfig(i, config);
        return this;
    }

    public String getColdHotLayerConfig(int i) {
        return this.familyAttributes.getColdHotLayerConfig(i);
    }

    public DescriptorAttributes setRowTTLSchema(String schema) {
        this.familyAttributes.setRowTTLSchema(schema);
        return this;
    }

    public DescriptorAttributes setRowTTLSchema(RowTTLSchema schema) {
        this.familyAttributes.setRowTTLSchema(schema);
        return this;
    }

    public RowTTLSchema getRowTTLSchema() {
        return this.familyAttributes.getRowTTLSchema();
    }

    public DescriptorAttributes setColdHotPromoteOnMajor(boolean promoteOnMajor) {
        this.familyAttributes.setColdHotPromoteOnMajor(promoteOnMajor);
        return this;
    }

    public boolean isColdHotPromoteOnMajor() {
        return this.familyAttributes.isColdHotPromoteOnMajor();
    }

    public DescriptorAttributes setKeepDeletedData(boolean keepDeletedData) {
        this.familyAttributes.setKeepDeletedData(keepDeletedData);
        return this;
    }

    public boolean getKeepDeletedData() {
        return this.familyAttributes.getKeepDeletedData();
    }

    public DescriptorAttributes setCompactionMajorPeriod(long compactionMajorPeriod) {
        this.familyAttributes.setCompactionMajorPeriod(compactionMajorPeriod);
        return this;
    }

    /**
     * The boxed return type leaves room for null, and unboxing a null into a long would throw a
     * NullPointerException.
     */
    public Long getCompactionMajorPeriodNoDefault() {
        return this.familyAttributes.getCompactionMajorPeriodNoDefault();
    }

    public DescriptorAttributes setHotCompactionPeriod(long period) {
        this.familyAttributes.setHotCompactionPeriod(period);
        return this;
    }

    public Long getHotCompactionPeriod() {
        return this.familyAttributes.getHotCompactionPeriod();
    }

    public DescriptorAttributes setFileVersion(int version) {
        this.familyAttributes.setFileVersion(version);
        return this ;
    }
    
    public Integer getFileVersion() {
        return this.familyAttributes.getFileVersion();
    }

    /**
     * Set the max row number for a single compaction request.
     * @param compactionMaxKVNum max row number for each compactionRequest
     */
    public DescriptorAttributes setCompactionMaxKVNum(int compactionMaxKVNum) {
        this.familyAttributes.setCompactionMaxKVNum(compactionMaxKVNum);
        return this;
    }

    /**
     * Boxed Integer, so the same care about null applies as with the compaction period.
     */
    public Integer getCompactionMaxKVNumNoDefault() {
        return this.familyAttributes.getCompactionMaxKVNumNoDefault();
    }

    /**
     * Set a table attribute. CONSISTENCY and MUTABILITY values are also
     * applied to the corresponding typed settings.
     *
     * @param name
     * @param value
     */
    @SuppressWarnings("deprecation")
    public void setTableAttributes(String name, String value) {
        // String.equals is case-sensitive, so only the exact uppercase keys trigger typed parsing,
        // and a null name throws. The typed setter runs first. If it throws, the raw attribute is
        // not stored; if it succeeds, the raw string is stored as well under the same name.
        if (name.equals("CONSISTENCY")) {
            this.setConsistencyType(value);
        } else if (name.equals("MUTABILITY")) {
            this.setMutability(value);
        }
        this.tableAttributes.setAttribute(name, value);
    }

    /**
     * @see #setTableAttributes(String, String)
     *
     * @param name
     * @param value
     */
    @SuppressWarnings("deprecation")
    public void setTableAttributes(String name, byte[] value) {
        if (name.equals("CONSISTENCY")) {
            // Bytes.toString turns the raw bytes into the string form that the string-based
            // setters parse.
            this.setConsistencyType(Bytes.toString(value));
        } else if (name.equals("MUTABILITY")) {
            this.setMutability(Bytes.toString(value));
        }
        this.tableAttributes.setAttribute(name, value);
    }

    public void setFamilyAttributes(String name, String value) {
        // Goes straight to the family attributes with no special keys, unlike setTableAttributes.
        this.familyAttributes.setAttribute(name, value);
    }

    public FamilyAttributes getFamilyAttributes() {
        // Returns the live object, not a copy, so edits to it change this descriptor.
        return familyAttributes;
    }

    /**
     * Subclasses decide how an attribute is applied to the family named by customizeCf, and they
     * may reject the request with IllegalRequestException.
     */
    public abstract void setFamilyAttributes(byte[] customizeCf, String name, String value)
                                      throws IllegalRequestException;

    public TableAttributes getTableAttributes() {
        return tableAttributes;
    }

    public void setFamilyAttributes(FamilyAttributes familyAttributes) {
        // Replaces the whole object. Every typed family setter and getter afterwards works on the
        // new one, and values set earlier through this class on the old object no longer apply.
        this.familyAttributes = familyAttributes;
    }

    public DescriptorAttributes setTableAttributes(TableAttributes tableAttributes) {
        // Replacing the table attributes also replaces the consistency type that the
        // leader-balance checks read.
        this.tableAttributes = tableAttributes;
        return this;
    }

    public BytesKeyAttributes getOtherAttributes() {
        return otherAttributes;
    }

    public void setOtherAttributes(BytesKeyAttributes otherAttributes) {
        // Null is accepted, so getOtherAttributes may again return null.
        this.otherAttributes = otherAttributes;
    }

}
