package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.meta.FamilyAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.BytesKeyAttributes;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.core.utils.LindormObjectUtils;
import com.alibaba.lindorm.client.core.utils.Preconditions;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * An ColumnFamily contains a familyName and other attributes such as compression method.
 */
public class ColumnFamilyDescriptor extends VersionedObjectWithAttributes implements Comparable<ColumnFamilyDescriptor> {
    /**
     * Null only when the no-arg constructor was used and neither setName nor readFrom has run
     * since.
     */
    private byte[] familyName;
    /**
     * Created lazily by setOtherAttr or by readFrom. It stays null until then, and toString prints
     * "_NA_" for it.
     */
    private BytesKeyAttributes otherAttr = null;
    /**
     * Every typed getter and setter delegates here. Replacing this object through
     * setFamilyAttributes discards all earlier settings.
     */
    private FamilyAttributes familyAttributes = new FamilyAttributes();

    /**
     * Construct a column descriptor without a family name. The
     * {@link FamilyAttributes} fields will be set to their default values.
     */
    public ColumnFamilyDescriptor() {
    }

    /**
     * Construct a column descriptor specifying only the family name The other
     * {@link FamilyAttributes} fields will be set to their default values.
     *
     * @param familyName The family name
     */
    public ColumnFamilyDescriptor(byte[] familyName) {
        setName(familyName);
    }

    /**
     * Construct a column descriptor specifying only the family name The other
     * {@link FamilyAttributes} fields will be set to their default values.
     *
     * @param familyName The family name
     */
    public ColumnFamilyDescriptor(String familyName) {
        setName(familyName);
    }

    /**
     * Returns the name of this column family
     *
     * @return the name of this column family
     */
    public byte[] getName() {
        return familyName;
    }

    /**
     * Set the name of this family to the specified name.
     *
     * @param name The family name
     * @return ColumnFamilyDescriptor after renamed
     */
    public ColumnFamilyDescriptor setName(String name) {
        return setName(Bytes.toBytes(name));
    }

    /**
     * Set the name of this family to the specified name.
     *
     * @param name The family name
     * @return ColumnFamilyDescriptor after renamed
     */
    public ColumnFamilyDescriptor setName(byte[] name) {
        // Rejects null and zero-length names, so after construction a family always has a
        // non-empty name.
        if (name == null || name.length <= 0) {
            throw new IllegalArgumentException("Family name must not be null or empty.");
        }
        this.familyName = name;
        return this;
    }

    /**
     * Returns the name of this column family as a string
     *
     * @return the name of this column family as a string
     */
    public String getNameAsString() {
        return Bytes.toString(this.familyName);
    }

    /**
     * Sets the time to live
     *
     * @param timeToLive time to live
     * @param timeUnit timeunit of time to live
     * @return current family descriptor
     */
    public ColumnFamilyDescriptor setTimeToLive(int timeToLive, TimeUnit timeUnit) {
        // Converts to seconds and narrows to int. A duration longer than Integer.MAX_VALUE seconds
        // wraps when cast, and sub-second units truncate toward zero, e.g. 1500 ms becomes 1 s.
        int timeToLiveSec = (int) (timeUnit.toSeconds(timeToLive));
        familyAttributes.setTimeToLive(timeToLiveSec);
        return this;
    }

    /**
     * @return time-to-live of cell contents, in seconds.
     */
    public int getTimeToLive() {
        return familyAttributes.getTimeToLive();
    }

    /**
     * Set the compression encoding to use.
     *
     * @param compression compression setting
     * @return current family descriptor
     */
    public ColumnFamilyDescriptor setCompression(String compression) {
        familyAttributes.setCompression(compression);
        return this;
    }

    /**
     * Set compression level on hight version storefiles.
     *
     * @param compressionCompactionLevel compression level
     * @return current family descriptor
     */
    public ColumnFamilyDescriptor setCompactionCompressionLevel(short compressionCompactionLevel) {
        familyAttributes.setCompactionCompressionLevel(compressionCompactionLevel);
        return this;
    }

    /**
     * Compression level on high version storefiles.
     *
     * @return get compression level on high version storefiles
     */
    public short getCompactionCompressionLevel() {
        return familyAttributes.getCompactionCompressionLevel();
    }

    /**
     * Compression type setting.
     *
     * @return the compression type setting
     */
    public String getCompression() {
        return familyAttributes.getCompression();
    }

    /**
     * Translate the final compression type.
     *
     * @param compression compression type
     */
    public void setCompressionCompact(String compression) {
        familyAttributes.setCompressionCompact(compression);
    }

    /**
     * Get the translated compression type.
     *
     * @return the translated compression type.
     */
    public String getCompressionCompact(String compression) {
        return familyAttributes.getCompressionCompact();
    }

    /**
     * Set data block encoding algorithm used in block cache.
     *
     * @param value What kind of data block encoding will be used.
     * @return ColumnFamilyDescriptor after set data block encoding
     */
    public ColumnFamilyDescriptor setDataBlockEncoding(String value) {
        familyAttributes.setDataBlockEncoding(value);
        return this;
    }

    /**
     * Get data block encoding algorithm used in block cache.
     *
     * @return the data block encoding algorithm used in block cache
     */
    public String getDataBlockEncoding() {
        return familyAttributes.getDataBlockEncoding();
    }

    /**
     * Set the maximum number of versions to retain.
     *
     * @param maxVersions maximum number of versions to retain
     * @return ColumnFamilyDescriptor after set max versions
     */
    public ColumnFamilyDescriptor setMaxVersions(int maxVersions) {
        familyAttributes.setMaxVersions(maxVersions);
        return this;
    }

    /**
     * Get the maximum number of versions
     *
     * @return The maximum number of versions
     */
    public int getMaxVersions() {
        return familyAttributes.getMaxVersions();
    }

    /**
     * Set the mininum number of versions to retain.
     *
     * @param minVersions mininum number of versions to retain
     * @return ColumnFamilyDescriptor after set min versions
     */
    public ColumnFamilyDescriptor setMinVersions(int minVersions) {
        familyAttributes.setMinVersions(minVersions);
        return this;
    }

    /**
     * Get the mininum number of versions.
     *
     * @return The mininum number of versions
     */
    public int getMinVersions() {
        return familyAttributes.getMinVersions();
    }

    /**
     * Sets the bloom filter type for storefile.
     *
     * @param bloomFilter The bloom filter type for storefile.
     * @return ColumnFamilyDescriptor after set bloom filter type.
     */
    public ColumnFamilyDescriptor setBloomFilterType(String bloomFilter) {
        familyAttributes.setBloomFilterType(bloomFilter);
        return this;
    }

    /**
     * Returns type of bloom filter used for storefile.
     *
     * @return what bloom filter type is used for storefile.
     */
    public String getBloomFilterType() {
        return familyAttributes.getBloomFilterType();
    }

    /**
     * @return true if the bloom filter should be optimized at major compaction
     */
    public boolean isBFOptimizeOnMajor() {
        return familyAttributes.isBFOptimizeOnMajor();
    }

    /**
     * Sets whether the bloom filter should be optimized at a major compaction.
     *
     * @param shouldOptimize whether the bloom filter should be optimized at major compaction.
     */
    public void setBFOptimizeOnMajor(String shouldOptimize) {
        familyAttributes.setBFOptimizeOnMajor(shouldOptimize);
    }

    /**
     * Set memstore filter type.
     *
     * @param type None or Condition
     * @return ColumnFamilyDescriptor after set memstore filter
     */
    public ColumnFamilyDescriptor setMemStoreFilterType(String type) {
        familyAttributes.setMemStoreFilterType(type);
        return this;
    }

    /**
     * Get memstore filter type.
     *
     * @return Memstore filter type
     */
    public String getMemstoreFilterType() {
        return familyAttributes.getMemstoreFilterType();
    }

    /**
     * Set dfs replication.
     *
     * @param dfsReplication dfs replication
     * @return ColumnFamilyDescriptor after set dfs replication
     */
    public ColumnFamilyDescriptor setDfsReplication(short dfsReplication) {
        familyAttributes.setDfsReplication(dfsReplication);
        return this;
    }

    /**
     * Get dfs replication
     *
     * @return dfs replication
     */
    public short getDfsReplication() {
        return familyAttributes.getDfsReplication();
    }

    /**
     * Set storefile type.
     *
     * @param storageType storefile type
     * @return ColumnFamilyDescriptor after set storage type.
     */
    public ColumnFamilyDescriptor setStorageType(String storageType) {
        familyAttributes.setStorageType(storageType);
        return this;
    }

    /**
     * Storefile Type
     *
     * @return storage type
     */
    public String getStorageType() {
        return familyAttributes.getStorageType();
    }

    /**
     * Storefile Type
     *
     * @param storageType storefile type
     * @return ColumnFamilyDescriptor after set storage type.
     */
    public ColumnFamilyDescriptor setStorageTypeCompact(String storageType) {
        familyAttributes.setStorageTypeCompact(storageType);
        return this;
    }

    /**
     * Storefile Type
     *
     * @return storage type
     */
    public String getStorageTypeCompact() {
        return familyAttributes.getStorageTypeCompact();
    }

    /**
     * Set time to purge deletes.
     *
     * @param timeToPurgeDelete time to purge deletes.
     * @param timeUnit timeunit to purge deletes.
     * @return ColumnFamilyDescriptor after set time to purge deletes.
     */
    public ColumnFamilyDescriptor setTimeToPurgeDeletes(long timeToPurgeDelete, TimeUnit timeUnit) {
        // Stored in milliseconds, unlike the TTL, which is kept in seconds. For example, 2 HOURS
        // becomes 7200000.
        long timeToPurgeDeleteMs = timeUnit.toMillis(timeToPurgeDelete);
        familyAttributes.setTimeToPurgeDeletes(timeToPurgeDeleteMs);
        return this;
    }

    /**
     * Time to purge deletes.
     *
     * @return time to purge deletes.
     */
    public long getTimeToPurgeDeletes() {
        return familyAttributes.getTimeToPurgeDeletes();
    }

    /**
     * Set in memory.
     *
     * @param inMemory in memory or not.
     * @return ColumnFamilyDescriptor after set in memory.
     */
    public ColumnFamilyDescriptor setInMemory(boolean inMemory) {
        familyAttributes.setInMemory(inMemory);
        return this;
    }

    /**
     * Get in memory.
     *
     * @return return if in memory or not.
     */
    public boolean isInMemory() {
        return familyAttributes.isInMemory();
    }

    /**
     * Set cold and hot separation boundary.
     *
     * @param boundary cold and hot separation boundary.
     * @return ColumnFamilyDescriptor after set cold and hot boundary.
     */
    public ColumnFamilyDescriptor setColdHotSeparateBoundary(String boundary) {
        familyAttributes.setColdHotSeparateBoundary(boundary);
        return this;
    }

    public ColumnFamilyDescriptor setRowTTLSchema(String rowTTLSchema) {
        familyAttributes.setRowTTLSchema(rowTTLSchema);
        return this;
    }

    public ColumnFamilyDescriptor setRowTTLSchema(RowTTLSchema rowTTLSchema) {
        familyAttributes.setRowTTLSchema(rowTTLSchema);
        return this;
    }

    public RowTTLSchema getRowTTLSchema() {
        return familyAttributes.getRowTTLSchema();
    }

    /**
     * Return the cold and hot boundary.
     *
     * @return cold and hot boundary.
     */
    public String getColdHotSeparateBoundary() {
        return familyAttributes.getColdHotSeparateBoundary();
    }

    /**
     * Set cold and hot layer config, for each layer.
     *
     * @param n the layer number
     * @param config config for n layer
     * @return current family descriptor
     */
    public ColumnFamilyDescriptor setColdHotLayerConfig(int n, String config) {
        familyAttributes.setColdHotLayerConfig(n, config);
        return this;
    }

    /**
     * Get cold and hot layer config.
     *
     * @param n the layer number
     * @return layer config.
     */
    public String getColdHotLayerConfig(int n) {
        return familyAttributes.getColdHotLayerConfig(n);
    }

    /**
     * setColdHotPromoteOnMajor
     *
     * @param promote true if promote enabled.
     * @return current family descriptor
     */
    public ColumnFamilyDescriptor setColdHotPromoteOnMajor(boolean promote) {
        familyAttributes.setColdHotPromoteOnMajor(promote);
        return this;
    }

    /**
     * @return if promote on major enabled.
     */
    public boolean isColdHotPromoteOnMajor() {
        return familyAttributes.isColdHotPromoteOnMajor();
    }

    /**
     * Set block size.
     *
     * @param blocksize block size.
     * @return ColumnFamilyDescriptor after set block size.
     */
    public ColumnFamilyDescriptor setBlockSize(int blocksize) {
        familyAttributes.setBlockSize(blocksize);
        return this;
    }

    /**
     * Get block size.
     *
     * @return block size
     */
    public int getBlockSize() {
        return familyAttributes.getBlockSize();
    }

    /**
     * Set block cache enabled or not.
     *
     * @param blockCacheEnabled block cache enabled or not.
     * @return ColumnFamilyDescriptor after set block cache enabled or not.
     */
    public ColumnFamilyDescriptor setBlockCacheEnabled(boolean blockCacheEnabled) {
        familyAttributes.setBlockCacheEnabled(blockCacheEnabled);
        return this;
    }

    /**
     * Get if block cache enabled or not.
     *
     * @return block cache enabled or not.
     */
    public boolean isBlockCacheEnabled() {
        return familyAttributes.isBlockCacheEnabled();
    }

    /**
     * @param keepDeletedData true if deleted rows should not be collected immediately.
     * @return this (for chained invocation)
     */
    public ColumnFamilyDescriptor setKeepDeletedData(boolean keepDeletedData) {
        familyAttributes.setKeepDeletedData(keepDeletedData);
        return this;
    }

    /**
     * @return true if deleted rows should not be collected immediately.
     */
    public boolean getKeepDeletedData() {
        return familyAttributes.getKeepDeletedData();
    }

    /**
     * @param value major compaction period.
     * @return this (for chained invocation)
     */
    public ColumnFamilyDescriptor setCompactionMajorPeriod(long value) {
        familyAttributes.setCompactionMajorPeriod(value);
        return this;
    }

    /**
     * Compaction major period without default.
     *
     * @return getCompactionMajorPeriod
     */
    public Long getCompactionMajorPeriodNoDefault() {
        return familyAttributes.getCompactionMajorPeriodNoDefault();
    }

    /**
     * @param value Set hot compaction period
     * @return this (for chained invocation)
     */
    public ColumnFamilyDescriptor setHotCompactionPeriod(long value) {
        familyAttributes.setHotCompactionPeriod(value);
        return this;
    }

    /**
     * @return hot compaction period
     */
    public Long getHotCompactionPeriod() {
        return familyAttributes.getHotCompactionPeriod();
    }

    /**
     * @param value file storage version
     * @return this (for chained invocation)
     */
    public ColumnFamilyDescriptor setFileVersion(int value) {
        familyAttributes.setFileVersion(value);
        return this;
    }

    /**
     * @return file storage version
     */
    public Integer getFileVersion() {
        return familyAttributes.getFileVersion();
    }

    /**
     * @param compactionMaxKVNum max key value number.
     * @return this (for chained invocation)
     */
    public ColumnFamilyDescriptor setCompactionMaxKVNum(int compactionMaxKVNum) {
        familyAttributes.setCompactionMaxKVNum(compactionMaxKVNum);
        return this;
    }

    /**
     * @return compactionMaxKVNum
     */
    public Integer getCompactionMaxKVNumNoDefault() {
        return familyAttributes.getCompactionMaxKVNumNoDefault();
    }

    /**
     * @param encryptionType encryption type.
     * @return this (for chained invocation)
     */
    public ColumnFamilyDescriptor setEncryptionType(String encryptionType) {
        familyAttributes.setEncryptionType(encryptionType);
        return this;
    }

    /**
     * @return encryption type.
     */
    public String getEncryptionType() {
        return familyAttributes.getEncryptionType();
    }

    /**
     * Get bytes attributes.
     *
     * @return return the bytes attributes.
     */
    public BytesKeyAttributes getOtherAttr() {
        return otherAttr;
    }

    /**
     * Set other attributes.
     *
     * @param key attr key.
     * @param value attr value.
     */
    public void setOtherAttr(ImmutableBytesPtr key, ImmutableBytesPtr value) {
        // Created on the first call, so a descriptor that never gets extra attributes writes no
        // OTHER_ATTR entry.
        if (otherAttr == null) {
            otherAttr = new BytesKeyAttributes();
        }
        otherAttr.set(key, value);
    }

    /**
     * Get family attributes.
     *
     * @return family attributes.
     */
    public FamilyAttributes getFamilyAttributes() {
        return this.familyAttributes;
    }

    /**
     * Set family attributes.
     *
     * @param familyAttributes family attributes.
     */
    public void setFamilyAttributes(FamilyAttributes familyAttributes) {
        this.familyAttributes = familyAttributes;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("[NAME => ");
        ret.append(Bytes.toString(familyName));
        ret.append(", ");
        ret.append(this.familyAttributes.toString());
        ret.append(", otherAttrF=");
        ret.append(otherAttr == null ?
                        "_NA_" :
                        this.otherAttr.toString());
        ret.append("]");
        return ret.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // The instanceof check also accepts subclasses of ColumnFamilyDescriptor.
        if (obj == null || !(obj instanceof ColumnFamilyDescriptor)) {
            return false;
        }

        ColumnFamilyDescriptor other = (ColumnFamilyDescriptor) obj;
        // Equality covers the name, the typed family attributes and the generic attribute map.
        // hashCode and compareTo use only the name, so two descriptors can compare as 0 without
        // being equal.
        if (!Bytes.equals(this.familyName, other.familyName)) {
            return false;
        }

        if (!this.familyAttributes.equals(other.familyAttributes)) {
            return false;
        }

        if (!equalsAttributes(other)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // A zero-length name cannot come from setName, but it can arrive through readFrom.
        if (this.familyName == null || this.familyName.length == 0) {
            return 0;
        }
        return Bytes.hashCode(this.familyName, 0, this.familyName.length);
    }

    @Override
    public int compareTo(ColumnFamilyDescriptor other) {
        // NOTE: we don't compare the attributes
        Preconditions.checkNotNull(other);
        return Bytes.compareTo(familyName, other.familyName);
    }

    /**
     * Initilizes the non-standard attrs from map.
     *
     * @throws LindormException
     */
    private void initFromAttributes() throws LindormException {
        try {
            // On the wire, the extra attributes travel inside the generic attribute map under this
            // key. After decoding, the key is removed so the map holds only the standard
            // attributes again.
            byte[] otherAttrBuf = getAttribute("OTHER_ATTR");
            if (otherAttrBuf != null) {
                this.otherAttr = new BytesKeyAttributes();
                LindormObjectUtils.getWritable(otherAttrBuf, this.otherAttr);
                removeAttribute("OTHER_ATTR");
            }
        } catch (Throwable t) {
            // Any decoding failure, including a runtime one, is surfaced as a LindormException.
            throw new LindormException(t);
        }
    }

    /**
     * Removes the attribute with the given name from the family attributes.
     *
     * @param name name of the attribute
     */
    @Override
    public void removeAttribute(String name) {
        // Removal goes to both the superclass map and familyAttributes.
        super.removeAttribute(name);
        this.familyAttributes.removeAttribute(name);
    }

    private void setupAttributes() throws LindormException {
        try {
            if (otherAttr != null) {
                // The map entry must agree with otherAttr before serialization. When otherAttr is
                // null, a stale OTHER_ATTR entry is removed so it is not resent.
                setAttribute("OTHER_ATTR", LindormObjectUtils.getBytes(otherAttr));
            } else {
                removeAttribute("OTHER_ATTR");
            }
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // Must run before super.writeTo, so that the serialized attribute map already contains the
        // OTHER_ATTR entry.
        this.setupAttributes();

        super.writeTo(out);
        Bytes.writeByteArray(out, familyName);
        this.familyAttributes.writeTo(out);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        // The read order mirrors writeTo exactly: superclass fields, then the name, then the
        // family attributes.
        super.readFrom(in);
        this.familyName = Bytes.readByteArray(in);

        this.familyAttributes.readFrom(in);

        // Runs last, because OTHER_ATTR can only be found once the attributes have been read.
        this.initFromAttributes();
    }
}
