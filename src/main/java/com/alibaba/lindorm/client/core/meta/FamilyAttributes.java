/*
 * Keeps the storage settings of one column family as text attributes held by the inherited
 * VersionedObjectWithAttributes, with typed setters and getters for each setting. Setters turn
 * numbers and booleans into decimal or "true"/"false" text under a fixed key, and getters parse
 * that text back. Most settings have two readers: one returns a fallback when the key is absent,
 * and a NoDefault one returns null, so callers can tell "unset" apart from "set to the fallback
 * value". setToDefaultIfUnset writes the fallbacks into eight of the keys. A static registry of
 * every key lets callers check whether an arbitrary attribute name belongs to a family.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.schema.LindormFamilyAttributeConstants;
import com.alibaba.lindorm.client.schema.RowTTLSchema;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Declares no instance fields of its own, so each setting lives only in the inherited attribute
 * store, and equality depends on that store alone.
 */
public class FamilyAttributes extends VersionedObjectWithAttributes {

    /**
     * Each string constant here is the exact, case-sensitive key text written to the attributes,
     * and each one is also added to ALL_FAMILY_ATTRIBUTE_KEYS below. A new setting needs both a
     * constant and an entry there, or isFamilyAttributes will reject its name.
     */
    private static final String  BLOOMFILTER                    = "BLOOMFILTER";

    private static final String  BF_OPTIMIZE_ON_MAJOR           = "BF_OPTIMIZE_ON_MAJOR";

    private static final String  MEMSTORE_FILTER                = "MEMSTORE_FILTER";

    private static final String  COMPRESSION                    = "COMPRESSION";

    private static final String  COMPRESSION_COMPACT            = "COMPRESSION_COMPACT";

    private static final String  COMPACTION_COMPRESSION_LEVEL   = "COMPACTION_COMPRESSION_LEVEL";

    private static final String  DATA_BLOCK_ENCODING            = "DATA_BLOCK_ENCODING";

    private static final String  STORAGETYPE                    = "STORAGETYPE";

    private static final String  STORAGETYPE_COMPACT            = "STORAGETYPE_COMPACT";

    /**
     * Stored as decimal text. setTimeToLive only ever writes values above zero.
     */
    private static final String  TTL                            = "TTL";

    /**
     * Default number of versions of a record to keep.
     */
    private static final String  VERSIONS                       = "VERSIONS";

    /**
     * Minimum number of versions to keep.
     */
    private static final String  MIN_VERSIONS                   = "MIN_VERSIONS";

    /**
     * File replication count.
     * Default value is 2.
     */
    private static final String  DFS_REPLICATION                = "DFS_REPLICATION";

    /**
     * Time-to-live of tombstone.
     */
    private static final String  TIME_TO_PURGE_DELETES          = "TIME_TO_PURGE_DELETES";

    /**
     * 是否把该CF驻留在内存里
     */
    private static final String  IN_MEMORY                      = "IN_MEMORY";

    /**
     * The size of the block in a file
     */
    private static final String  BLOCKSIZE                      = "BLOCKSIZE";

    /**
     * 是否打开BlockCache
     */
    private static final String  BLOCKCACHE                     = "BLOCKCACHE";

    /**
     * 间隔一定时间就进行major compaction
     */
    private static final String  MAJOR_PERIOD                   = "COMPACTION_MAJOR_PERIOD";

    /**
     * Has only a nullable reader, getFileVersion, with no fallback variant.
     */
    private static final String  FILEVERSION                    = "FILEVERSION";

    /**
     * The field name differs from the stored key text ("COMPACTION_MAXKVNUM"), as with
     * MAJOR_PERIOD above, so a raw-name lookup must use the key text and not the field name.
     */
    private static final String  MAXKVNUM                       = "COMPACTION_MAXKVNUM";

    /**
     * Whether deleted data is kept.
     */
    private static final String  KEEP_DELETED_DATA              = "KEEP_DELETED_DATA";

    /**
     * The base key for the cold/hot boundary. Per-layer keys are built by appending "_L" and a
     * layer number, for example "CHS_L2".
     */
    private static final String  CHS                            = "CHS";

    private static final String  CHS_PROMOTE_ON_MAJOR           = "CHS_PROMOTE_ON_MAJOR";

    private static final String  HOT_COMPACTION_PERIOD          = "HOT_COMPACTION_PERIOD";

    private static final String  ROWTTL_SCHEMA                  = "ROWTTL_SCHEMA";

    private static final String  ENCRYPTION                     = "ENCRYPTION";

    /**
     * The inclusive upper bound for the layer index, shared by the registry loop and the three
     * layer accessors.
     */
    private static final int     MAX_CHS_LAYERS                 = 5;

    /**
     * Holds every recognised family attribute key. It is filled once in the static block and is
     * read-only afterwards.
     */
    public static final Set<String> ALL_FAMILY_ATTRIBUTE_KEYS;
    static {
        // Holds 26 fixed keys plus 6 layer keys, 32 in all. With an initial capacity of 64 and the
        // default 0.75 load factor, the resize threshold is 48, so filling the set never rehashes.
        Set<String> tmp = new HashSet<String>(64);
        tmp.add(BLOOMFILTER);
        tmp.add(BF_OPTIMIZE_ON_MAJOR);
        tmp.add(MEMSTORE_FILTER);
        tmp.add(COMPRESSION);
        tmp.add(COMPRESSION_COMPACT);
        tmp.add(COMPACTION_COMPRESSION_LEVEL);
        tmp.add(DATA_BLOCK_ENCODING);
        tmp.add(STORAGETYPE);
        tmp.add(STORAGETYPE_COMPACT);
        tmp.add(TTL);
        tmp.add(VERSIONS);
        tmp.add(MIN_VERSIONS);
        tmp.add(DFS_REPLICATION);
        tmp.add(TIME_TO_PURGE_DELETES);
        tmp.add(IN_MEMORY);
        tmp.add(BLOCKSIZE);
        tmp.add(BLOCKCACHE);
        tmp.add(MAJOR_PERIOD);
        tmp.add(MAXKVNUM);
        tmp.add(KEEP_DELETED_DATA);
        tmp.add(CHS);
        tmp.add(CHS_PROMOTE_ON_MAJOR);
        tmp.add(HOT_COMPACTION_PERIOD);
        tmp.add(ROWTTL_SCHEMA);
        tmp.add(FILEVERSION);
        tmp.add(ENCRYPTION);
        // Runs from 0 to MAX_CHS_LAYERS inclusive, so it registers six keys, "CHS_L0" through
        // "CHS_L5", while the layer accessors accept indexes 1 to 5 only.
        for (int i = 0; i <= MAX_CHS_LAYERS; ++i) {
            tmp.add(CHS + "_L" + i);
        }
        // Wrapped as unmodifiable, so add or remove calls on the public set throw
        // UnsupportedOperationException.
        ALL_FAMILY_ATTRIBUTE_KEYS = Collections.unmodifiableSet(tmp);
    }

    /**
     * Matches the name exactly and case-sensitively: "TTL" and "CHS_L3" return true, while "ttl"
     * returns false. A null name returns false because a HashSet lookup of null simply finds
     * nothing.
     */
    public static boolean isFamilyAttributes(String attributes) {
        return ALL_FAMILY_ATTRIBUTE_KEYS.contains(attributes);
    }

    /**
     * Fills only keys that are absent and never overwrites a value already set. Each default
     * written here matches the fallback its getter returns, so the call changes no result from the
     * defaulting getters. Its effect is that the NoDefault readers for these eight keys stop
     * returning null. TTL, block size, block cache and the other keys stay unset.
     */
    public void setToDefaultIfUnset() {
        if (!hasAttribute(BLOOMFILTER)) {
            setBloomFilterType("ROW");
        }
        if (!hasAttribute(MEMSTORE_FILTER)) {
            setMemStoreFilterType("DISABLED");
        }
        if (!hasAttribute(COMPRESSION)) {
            setCompression("NONE");
        }
        if (!hasAttribute(DATA_BLOCK_ENCODING)) {
            setDataBlockEncoding("INDEX");
        }
        if (!hasAttribute(VERSIONS)) {
            setMaxVersions(1);
        }
        if (!hasAttribute(MIN_VERSIONS)) {
            setMinVersions(0);
        }
        if (!hasAttribute(DFS_REPLICATION)) {
            setDfsReplication((short) 2);
        }
        if (!hasAttribute(TIME_TO_PURGE_DELETES)) {
            // Uses the same literal as the fallback in getTimeToPurgeDeletes, so the two must be
            // changed together.
            setTimeToPurgeDeletes(259200000L);
        }
    }

    public void setTimeToLive(int ttl) {
        // Rejects zero and negative values before anything is written, so a failed call leaves any
        // earlier TTL untouched. The exception is unchecked.
        if (ttl <= 0) {
            throw new RuntimeException("TTL must > 0, but has " + ttl);
        }
        this.setAttribute(TTL, Integer.toString(ttl));
    }

    /**
     * 返回TTL，如果该值没有设置则返回max int
     */
    public int getTimeToLive() {
        // An absent key yields Integer.MAX_VALUE. A present value that is not a decimal int makes
        // Integer.valueOf throw NumberFormatException.
        byte[] ttl = this.getAttribute(TTL);
        return ttl == null ? Integer.MAX_VALUE : Integer.valueOf(Bytes
            .toString(ttl));
    }

    /**
     * Returns null instead of the MAX_VALUE fallback, so callers can tell whether a TTL was ever
     * stored.
     */
    public Integer getTimeToLiveNoDefault() {
        byte[] ttl = this.getAttribute(TTL);
        return ttl == null ? null : Integer.valueOf(Bytes.toString(ttl));
    }

    public void setBlockCacheEnabled(boolean enabled) {
        this.setAttribute(BLOCKCACHE, Boolean.toString(enabled));
    }

    public boolean isBlockCacheEnabled() {
        byte[] blockCache = this.getAttribute(BLOCKCACHE);
        // An absent key defaults to true. Boolean.valueOf yields true only for "true" in any
        // letter case, so stored text such as "yes" or "1" reads back as false.
        return blockCache == null ? true : Boolean.valueOf(Bytes
            .toString(blockCache));
    }

    public Boolean isBlockCacheEnabledNoDefault() {
        byte[] blockCache = this.getAttribute(BLOCKCACHE);
        return blockCache == null ? null : Boolean.valueOf(Bytes
            .toString(blockCache));
    }

    public void setBlockSize(int blocksize) {
        this.setAttribute(BLOCKSIZE, Integer.toString(blocksize));
    }

    public int getBlockSize() {
        // Delegates to the nullable reader and unboxes its result, substituting 65536 when the key
        // is absent.
        Integer blockSize = getBlockSizeNoDefault();
        return blockSize == null ? 65536
            : blockSize;
    }

    public Integer getBlockSizeNoDefault() {
        byte[] blockSize = this.getAttribute(BLOCKSIZE);
        return blockSize == null ? null : Integer.valueOf(Bytes
            .toString(blockSize));
    }

    public void setCompression(String compression) {
        this.setAttribute(COMPRESSION, compression);
    }

    public String getCompression() {
        // Uses the two-argument getAttribute with "NONE" as the fallback, the same value
        // setToDefaultIfUnset writes.
        return this.getAttribute(COMPRESSION,
            "NONE");
    }

    public String getCompressionNoDefault() {
        return this.getAttribute(COMPRESSION, (String) null);
    }

    public void setCompressionCompact(String compression) {
        this.setAttribute(COMPRESSION_COMPACT, compression);
    }

    public String getCompressionCompact() {
        // Kept separately from COMPRESSION, with the same "NONE" fallback. Setting one never
        // affects the other.
        return this.getAttribute(COMPRESSION_COMPACT,
            "NONE");
    }

    public String getCompressionCompactNoDefault() {
        return this.getAttribute(COMPRESSION_COMPACT, (String) null);
    }

    public void setCompactionCompressionLevel(short level) {
        this.setAttribute(COMPACTION_COMPRESSION_LEVEL, Short.toString(level));
    }

    public short getCompactionCompressionLevel() {
        Short v = getCompactionCompressionLevelNoDefault();
        // Returns -1 as the "unset" value when no level has been stored.
        return v != null ? v : (short) -1;
    }

    public Short getCompactionCompressionLevelNoDefault() {
        String n = this.getAttribute(COMPACTION_COMPRESSION_LEVEL, (String) null);
        // Short.valueOf enforces the short range, so stored text such as "40000" throws
        // NumberFormatException instead of wrapping.
        return n == null ? null : Short.valueOf(n);
    }

    public void setDataBlockEncoding(String encoding) {
        this.setAttribute(DATA_BLOCK_ENCODING, encoding);
    }

    public String getDataBlockEncoding() {
        return this.getAttribute(DATA_BLOCK_ENCODING,
            "INDEX");
    }

    public String getDataBlockEncodingNoDefault() {
        return this.getAttribute(DATA_BLOCK_ENCODING, (String) null);
    }

    public void setMaxVersions(int maxVersions) {
        this.setAttribute(VERSIONS, Integer.toString(maxVersions));
    }

    /**
     * 如果该ColumnFamily没有设置最大版本数，则默认是1
     */
    public int getMaxVersions() {
        byte[] versions = this.getAttribute(VERSIONS);
        // Falls back to 1, the same value setToDefaultIfUnset writes.
        return versions == null ? 1
            : Integer.valueOf(Bytes.toString(versions));
    }

    public Integer getMaxVersionsNoDefault() {
        byte[] versions = this.getAttribute(VERSIONS);
        return versions == null ? null : Integer.valueOf(Bytes
            .toString(versions));
    }

    public void setBloomFilterType(String bloomFilter) {
        this.setAttribute(BLOOMFILTER, bloomFilter);
    }

    public boolean isBFOptimizeOnMajor(){
        // The fallback is the text "false", which is parsed like a stored value. Only "true" in
        // any letter case gives true.
        return Boolean.valueOf(this.getAttribute(BF_OPTIMIZE_ON_MAJOR,String.valueOf(false)));
    }

    public void setBFOptimizeOnMajor(String shouldOptimize){
        Boolean.valueOf(shouldOptimize);
        // Stores the string exactly as given, so the raw text returned by
        // isBFOptimizeOnMajorNoDefault may be something other than "true" or "false".
        this.setAttribute(BF_OPTIMIZE_ON_MAJOR,shouldOptimize);
    }

    /**
     * Returns the raw stored text rather than a Boolean, with null when the key is unset.
     */
    public String isBFOptimizeOnMajorNoDefault(){
        return this.getAttribute(BF_OPTIMIZE_ON_MAJOR,(String)null);
    }

    public String getBloomFilterType() {
        return this.getAttribute(BLOOMFILTER,
            "ROW");
    }

    public String getMemstoreFilterTypeNoDefault() {
        return this.getAttribute(MEMSTORE_FILTER, (String) null);
    }

    public void setMemStoreFilterType(String type) {
        this.setAttribute(MEMSTORE_FILTER, type);
    }

    public String getMemstoreFilterType() {
        // The "DISABLED" fallback matches the value written by setToDefaultIfUnset.
        return this.getAttribute(MEMSTORE_FILTER,
                "DISABLED");
    }

    public String getBloomFilterTypeNoDefault() {
        return this.getAttribute(BLOOMFILTER, (String) null);
    }

    public void setMinVersions(int minVersions) {
        this.setAttribute(MIN_VERSIONS, Integer.toString(minVersions));
    }

    public int getMinVersions() {
        byte[] minVersions = this.getAttribute(MIN_VERSIONS);
        // Falls back to 0, matching the default written by setToDefaultIfUnset.
        return minVersions == null ? 0
            : Integer.valueOf(Bytes.toString(minVersions));
    }

    public Integer getMinVersionsNoDefault() {
        byte[] minVersions = this.getAttribute(MIN_VERSIONS);
        return minVersions == null ? null : Integer.valueOf(Bytes
            .toString(minVersions));
    }

    public void setDfsReplication(short dfsReplication) {
        this.setAttribute(DFS_REPLICATION, Short.toString(dfsReplication));
    }

    public short getDfsReplication() {
        byte[] dfsReplication = this.getAttribute(DFS_REPLICATION);
        // Falls back to 2, the same value setToDefaultIfUnset writes. The text is parsed with
        // Short.valueOf, so the stored value must fit in a short.
        return dfsReplication == null ? (short) 2
            : Short.valueOf(Bytes.toString(dfsReplication));
    }

    public Short getDfsReplicationNoDefault() {
        byte[] dfsReplication = this.getAttribute(DFS_REPLICATION);
        return dfsReplication == null ? null : Short.valueOf(Bytes
            .toString(dfsReplication));
    }

    public void setStorageType(String storageType) {
        setAttribute(STORAGETYPE, storageType);
    }

    public String getStorageType() {
        // Falls back to the text "DEFAULT". STORAGETYPE_COMPACT below is a separate key with its
        // own value.
        return this.getAttribute(STORAGETYPE, "DEFAULT");
    }

    public String getStorageTypeNoDefault() {
        return this.getAttribute(STORAGETYPE, (String) null);
    }

    public void setStorageTypeCompact(String storageType) {
        setAttribute(STORAGETYPE_COMPACT, storageType);
    }

    public String getStorageTypeCompact() {
        return this.getAttribute(STORAGETYPE_COMPACT, "DEFAULT");
    }

    public String getStorageTypeCompactNoDefault() {
        return this.getAttribute(STORAGETYPE_COMPACT, (String) null);
    }

    public void setKeepDeletedData(boolean keepDeletedData) {
        this.setAttribute(KEEP_DELETED_DATA, Boolean.toString(keepDeletedData));
    }

    public boolean getKeepDeletedData() {
        // Delegates to the nullable reader, so an absent key reads as false.
        Boolean keepDeletedData = getKeepDeletedDataNoDefault();
        return keepDeletedData == null ? false
            : keepDeletedData;
    }

    public Boolean getKeepDeletedDataNoDefault() {
        byte[] keepDeletedData = this.getAttribute(KEEP_DELETED_DATA);
        return keepDeletedData == null ? null : Boolean.valueOf(Bytes.toString(keepDeletedData));
    }

    public void setCompactionMajorPeriod(long compactionMajorPeriod) {
        this.setAttribute(MAJOR_PERIOD, Long.toString(compactionMajorPeriod));
    }

    /**
     * Has no defaulting reader, so null is the only sign that no period was stored.
     */
    public Long getCompactionMajorPeriodNoDefault() {
        byte[] time = this.getAttribute(MAJOR_PERIOD);
        return time == null ? null : Long.valueOf(Bytes.toString(time));
    }

    public void setHotCompactionPeriod(long period) {
        this.setAttribute(HOT_COMPACTION_PERIOD, Long.toString(period));
    }

    /**
     * Returns a boxed Long and null when unset, despite having no NoDefault twin.
     */
    public Long getHotCompactionPeriod() {
        byte[] time = this.getAttribute(HOT_COMPACTION_PERIOD);
        return time == null ? null : Long.valueOf(Bytes.toString(time));
    }

    public void setFileVersion(int version) {
        this.setAttribute(FILEVERSION, Integer.toString(version));
    }

    public Integer getFileVersion() {
        byte[] time = this.getAttribute(FILEVERSION);
        return time == null ? null : Integer.valueOf(Bytes.toString(time));
    }

    public void setCompactionMaxKVNum(int compactionMaxKVNum) {
        this.setAttribute(MAXKVNUM, Integer.toString(compactionMaxKVNum));
    }

    public Integer getCompactionMaxKVNumNoDefault() {
        byte[] compactionMaxKVNum = this.getAttribute(MAXKVNUM);
        return compactionMaxKVNum == null ? null : Integer.valueOf(Bytes.toString(compactionMaxKVNum));
    }

    /**
     * 设置删除标记的TTL.
     */
    public void setTimeToPurgeDeletes(long timeToPurgeDelete) {
        // Unlike setTimeToLive, it performs no range check, so zero or negative values are stored
        // as given.
        this.setAttribute(TIME_TO_PURGE_DELETES, Long.toString(timeToPurgeDelete));
    }

    /**
     * @return The TTL of tombstone
     */
    public long getTimeToPurgeDeletes() {
        byte[] time = this.getAttribute(TIME_TO_PURGE_DELETES);
        // The fallback is the same literal that setToDefaultIfUnset writes.
        return time == null ? 259200000L
            : Long.valueOf(Bytes.toString(time));
    }

    public Long getTimeToPurgeDeletesNoDefault() {
        byte[] time = this.getAttribute(TIME_TO_PURGE_DELETES);
        return time == null ? null : Long.valueOf(Bytes.toString(time));
    }

    public void setInMemory(boolean inMemory) {
        this.setAttribute(IN_MEMORY, Boolean.toString(inMemory));
    }

    public boolean isInMemory() {
        byte[] inMemory = this.getAttribute(IN_MEMORY);
        // An absent key reads as false, and any stored text other than "true" in any letter case
        // also reads as false.
        return inMemory == null ? false
            : Boolean.valueOf(Bytes.toString(inMemory));
    }

    public Boolean isInMemoryNoDefault() {
        byte[] inMemory = this.getAttribute(IN_MEMORY);
        return inMemory == null ? null : Boolean.valueOf(Bytes
            .toString(inMemory));
    }

    public void setColdHotSeparateBoundary(String config) {
        this.setAttribute(CHS, config);
    }

    /**
     * Returns null when unset. The same holds for the NoDefault variant, which reads the raw bytes
     * instead of using the two-argument getAttribute.
     */
    public String getColdHotSeparateBoundary() {
        return this.getAttribute(CHS, (String) null);
    }

    public String getColdHotSeparateBoundaryNoDefault() {
        byte[] value = this.getAttribute(CHS);
        return value == null ? null : Bytes.toString(value);
    }

    public void setColdHotLayerConfig(int i, String config) {
        // Only indexes 1 to 5 pass. For example, 0 or 6 throws IllegalArgumentException before
        // anything is written.
        if (!(i >= 1 && i <= MAX_CHS_LAYERS)) {
            throw new IllegalArgumentException(
                "i should be in range 1 to "+MAX_CHS_LAYERS);
        }
        // For i equal to 3, the key is "CHS_L3", which is one of the keys registered in the static
        // block.
        String key = CHS + "_L" + i;
        this.setAttribute(key, config);
    }

    public String getColdHotLayerConfig(int i) {
        if (!(i >= 1 && i <= MAX_CHS_LAYERS)) {
            throw new IllegalArgumentException(
                "i should be in range 1 to "+MAX_CHS_LAYERS);
        }
        String key = CHS + "_L" + i;
        return this.getAttribute(key, (String) null);
    }

    public String getColdHotLayerConfigNoDefault(int i) {
        if (!(i >= 1 && i <= MAX_CHS_LAYERS)) {
            throw new IllegalArgumentException(
                "i should be in range 1 to "+MAX_CHS_LAYERS);
        }
        String key = CHS + "_L" + i;
        byte[] value = this.getAttribute(key);
        return value == null ? null : Bytes.toString(value);
    }

    public void setColdHotPromoteOnMajor(boolean promoteOnMajor) {
        this.setAttribute(CHS_PROMOTE_ON_MAJOR, Boolean.toString(promoteOnMajor));
    }

    public Boolean isColdHotPromoteOnMajor() {
        byte[] value = this.getAttribute(CHS_PROMOTE_ON_MAJOR);
        // When the key is absent, the default comes from LindormFamilyAttributeConstants rather
        // than a literal in this class.
        return value == null ? LindormFamilyAttributeConstants.COLD_HOT_PROMOTE_ON_MAJOR_DEFAULT
            : Boolean.valueOf(Bytes.toString(value));
    }

    public Boolean isColdHotPromoteOnMajorNoDefault() {
        byte[] value = this.getAttribute(CHS_PROMOTE_ON_MAJOR);
        return value == null ? null : Boolean.valueOf(Bytes
            .toString(value));
    }

    public void setRowTTLSchema(String schema) {
        this.setAttribute(ROWTTL_SCHEMA, schema);
    }

    public void setRowTTLSchema(RowTTLSchema schema) {
        // Stores the schema's toString text, which getRowTTLSchema parses back with
        // RowTTLSchema.fromString. A null schema throws NullPointerException here.
        this.setAttribute(ROWTTL_SCHEMA, schema.toString());
    }

    public RowTTLSchema getRowTTLSchema() {
        // Returns null when no schema text is stored. Otherwise it parses the text on each call.
        byte[] value = this.getAttribute(ROWTTL_SCHEMA);
        if (value != null) {
            RowTTLSchema ttlSchema = RowTTLSchema.fromString(Bytes.toString(value));
            return ttlSchema;
        }
        return null;
    }

    public void setEncryptionType(String algorithm) {
        this.setAttribute(ENCRYPTION, algorithm);
    }

    public String getEncryptionType() {
        // Falls back to "NONE". Unlike most settings, encryption has no NoDefault reader, so an
        // unset key cannot be told apart from an explicit "NONE".
        return getAttribute(ENCRYPTION, "NONE");
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (obj instanceof FamilyAttributes) {
            FamilyAttributes other = (FamilyAttributes) obj;
            if (!this.equalsAttributes(other)) {
                return false;
            }
            return true;
        }
        return false;
    }

}
