package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.feedstreamservice.StreamSchema;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.ConflictResolverSchema;
import com.alibaba.lindorm.client.schema.DataCodec;
import com.alibaba.lindorm.client.schema.LindormTableAttributeConstants;
import com.alibaba.lindorm.client.schema.Mutability;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Typed view over the string-keyed byte attributes of a table. Many getters cache the parsed value
 * in a field on first read, so a later change made through setAttribute directly bypasses these
 * caches; the typed setters update both the field and the attribute.
 */
public class TableAttributes extends VersionedObjectWithAttributes {
    /**
     * Each constant carries the lower-case text stored in the CONSISTENCY attribute; toString
     * returns that text, not the constant name.
     */
    public enum ConsistencyType {
        Eventual("eventual"),
        TimeStamp("timestamp"),
        Basic("basic"),
        Strong("strong");
        private final String description;
        
        private ConsistencyType(String des){
            description = des;
        }
        
        public String toString() {
            return description;
        }
        /**
         * Built once from values(), so adding a constant automatically makes its description
         * parseable.
         */
        private static Map<String, ConsistencyType> stringToConsistencyType = new HashMap<String, ConsistencyType>();
        
        static {
            for(ConsistencyType type : ConsistencyType.values()) {
                stringToConsistencyType.put(type.description, type);
            }
        }
        
        /**
         * Lookup is exact and case-sensitive: "Strong" or " strong" throws instead of matching.
         */
        public static ConsistencyType getConsistencyType(String des) {
            ConsistencyType type = stringToConsistencyType.get(des);
            if(type == null) {
                throw new IllegalArgumentException("No consistency type: " + des + ", Supported: eventual, timestamp, basic, strong");
            }
            return type;
        }
    }
    
    /**
     * Each constant carries the lower-case text stored in the LEADER_BALANCE_TYPE attribute;
     * toString returns that text.
     */
    public enum LeaderBalanceType {
        RoundRobin("roundrobin"),
        Single("single"),
        None("none");
        private final String description;
        
        private LeaderBalanceType(String des){
            description = des;
        }
        
        public String toString() {
            return description;
        }
        private static Map<String, LeaderBalanceType> stringToBalanceType = new HashMap<String, LeaderBalanceType>();
        
        static {
            for(LeaderBalanceType type : LeaderBalanceType.values()) {
                stringToBalanceType.put(type.description, type);
            }
        }
        
        /**
         * Lookup is exact and case-sensitive; an unknown value throws IllegalArgumentException.
         */
        public static LeaderBalanceType getBalanceType(String des) {
            LeaderBalanceType type = stringToBalanceType.get(des);
            if(type == null) {
                throw new IllegalArgumentException("No balance type: " + des + ", Supported: roundrobin, single, none");
            }
            return type;
        }
    }
    
    private Boolean dynamicColumnsEnabled = null;
    private ConsistencyType consistency = null;
    private LeaderBalanceType balanceType = null;
    private Mutability mutability = null;
    private Integer glitchTimeout = null;
    private Integer readGlitchTimeout = null;
    private Integer writeGlitchTimeout = null;
    private Boolean usingHashEngine = null;
    private Integer maxPkColumnLength = null;
    private Integer maxNonPkColumnLength = null;
    private StreamSchema streamSchema = null;
    private Boolean allowFiltering = null;
    private DataCodec dataCodec = null;
    private Boolean walEditWithFullRow = null;
    private Boolean fullRowEditCarryLatestData = null;
    
    /**
     * Keys reported as table attributes by isTableAttributes. USE_HASH_ENGINE and SS_STREAM_SCHEMA
     * are read and written below but are not in this set.
     */
    public static final Set<String> ALL_TABLE_ATTRIBUTE_KEYS;
    
    static {
        Set<String> tmp = new HashSet<String>(64);
        tmp.add("DEFERRED_LOG_FLUSH");
        tmp.add("MUTABILITY");
        tmp.add("CONSISTENCY");
        tmp.add("DYNAMIC_COLUMNS");
        tmp.add("GLITCH_TIMEOUT");
        tmp.add("READ_GLITCH_TIMEOUT");
        tmp.add("WRITE_GLITCH_TIMEOUT");
        tmp.add("LEADER_BALANCE_ENABLED");
        tmp.add("REF_SPLIT_ALLOWED");
        tmp.add("MAX_PK_LEN");
        tmp.add("MAX_NONPK_LEN");
        tmp.add("ALLOW_FILTERING");
        tmp.add("READONLY");
        tmp.add("MEMSTORE_FLUSHSIZE");
        tmp.add("SKIP_REPLICA_CONSENSUS");
        tmp.add("LEADER_BALANCE_TYPE");
        tmp.add("DATA_CODEC");
        tmp.add("WAL_EDIT_WITH_FULL_ROW");
        tmp.add("FULL_ROW_EDIT_CARRY_LATEST_DATA");
        tmp.add("CONFLICT_RESOLVER");
        ALL_TABLE_ATTRIBUTE_KEYS = Collections.unmodifiableSet(tmp);
    }
    
    public static boolean isTableAttributes(String attributes) {
        return ALL_TABLE_ATTRIBUTE_KEYS.contains(attributes);
    }
    
    public boolean isDeferredLogFlush() {
        byte[] defer = getAttribute("DEFERRED_LOG_FLUSH",
            LindormTableAttributeConstants.DEFAULT_DEFERRED_LOG_FLUSH_BYTES);
        // Boolean.valueOf yields true only for "true" ignoring case; any other stored text reads
        // as false.
        return Boolean.valueOf(Bytes.toString(defer));
    }

    public void setDeferredLogFlush(boolean defer) {
        setAttribute("DEFERRED_LOG_FLUSH", Boolean.toString(defer));
    }
    
    /**
     * You might think that you can call this method very many times and the return value is immutable, but that's not so,
     * the output of this is cached for speed.
     * @return true for dynamic columns table
     */
    public boolean isDynamicColumnsEnabled() {
        // Null means not parsed yet; once parsed, the value stays fixed until the setter runs.
        if (dynamicColumnsEnabled == null) {
            byte[] enabled = getAttribute("DYNAMIC_COLUMNS",
                LindormTableAttributeConstants.DEFAULT_DYNAMIC_COLUMNS_ENABLED_BYTES);
            dynamicColumnsEnabled = Boolean.valueOf(Bytes.toString(enabled));
        }
        return dynamicColumnsEnabled;
    }

    public void setDynamicColumnsEnabled(boolean enabled) {
        setAttribute("DYNAMIC_COLUMNS", Boolean.toString(enabled));
        dynamicColumnsEnabled = enabled;
    }
    
    /**
     * You might think that you can call this method very many times and the return value is immutable, but that's not so,
     * the output of this is cached for speed.
     * @return LeaderBalanceType for the type
     */
    public LeaderBalanceType getLeaderBalanceType() {
        if (balanceType == null) {
            byte[] value = getAttribute("LEADER_BALANCE_TYPE",
                LindormTableAttributeConstants.LEADER_BALANCE_TYPE_DEFAULT_BYTES);
            // A stored value outside roundrobin, single or none throws here, so the getter fails
            // on every call until a valid value is set.
            balanceType = LeaderBalanceType.getBalanceType(Bytes.toString(value));
        }
        
        return balanceType;
    }
    
    /**
     * You might think that you can call this method very many times and the return value is immutable, but that's not so,
     * the output of this is cached for speed.
     * @return ConsistencyType for the type
     */
    public ConsistencyType getConsistencyType() {
        if (consistency == null) {
            byte[] value = getAttribute("CONSISTENCY",
                LindormTableAttributeConstants.DEFAULT_CONSISTENCY_BYTES);
            // An unrecognised stored value throws here and nothing is cached, so each call retries
            // the parse and throws again.
            consistency = ConsistencyType.getConsistencyType(Bytes.toString(value));
        }
        
        return consistency;
    }

    /**
     * Set the leader balance type of the table
     * @param type LeaderBalanceType
     */
    public void setLeaderBalanceType(LeaderBalanceType type) {
        this.balanceType = type;
        // A null type throws NullPointerException here, after the cached field has already been
        // set to null.
        setAttribute("LEADER_BALANCE_TYPE", balanceType.description);
    }
    
    /**
     * Set the consistency of the table
     * @param type ConsistencyType
     */
    public void setConsistencyType(ConsistencyType type) {
        this.consistency = type;
        setAttribute("CONSISTENCY", type.description);
    }
    
    /**
     * You might think that you can call this method very many times and the return value is immutable, but that's not so,
     * the output of this is cached for speed.
     * @return glitch timeout of this table.
     */
    public int getGlitchTimeout() {
        if (glitchTimeout == null) {
            byte[] value = getAttribute("GLITCH_TIMEOUT",
                LindormTableAttributeConstants.DEFAULT_GLITCH_TIMEOUT_BYTES);
            // The value is stored as decimal text; Integer.valueOf throws NumberFormatException on
            // non-numeric content.
            glitchTimeout = Integer.valueOf(Bytes.toString(value));
        }
        return glitchTimeout;
    }
    
    /**
     * You might think that you can call this method very many times and the return value is immutable, but that's not so,
     * the output of this is cached for speed.
     * @return read glitch timeout of this table.
     */
    public int getReadGlitchTimeout() {
        if (readGlitchTimeout == null) {
            byte[] value = getAttribute("READ_GLITCH_TIMEOUT",
                LindormTableAttributeConstants.DEFAULT_GLITCH_TIMEOUT_BYTES);
            readGlitchTimeout = Integer.valueOf(Bytes.toString(value));
        }
        return readGlitchTimeout;
    }
    
    /**
     * You might think that you can call this method very many times and the return value is immutable, but that's not so,
     * the output of this is cached for speed.
     * @return write glitch timeout of this table.
     */
    public int getWriteGlitchTimeout() {
        if (writeGlitchTimeout == null) {
            byte[] value = getAttribute("WRITE_GLITCH_TIMEOUT",
                LindormTableAttributeConstants.DEFAULT_GLITCH_TIMEOUT_BYTES);
            writeGlitchTimeout = Integer.valueOf(Bytes.toString(value));
        }
        return writeGlitchTimeout;
    }
    
    /**
     * Set the glitch timeout
     * @param timeout ms
     */
    public void setGlitchTimeout(int timeout) {
        glitchTimeout = timeout;
        setAttribute("GLITCH_TIMEOUT", Integer.toString(glitchTimeout));
    }
    
    /**
     * Set the read glitch timeout
     * @param timeout ms
     */
    public void setReadGlitchTimeout(int timeout) {
        readGlitchTimeout = timeout;
        setAttribute("READ_GLITCH_TIMEOUT", Integer.toString(readGlitchTimeout));
    }
    
    /**
     * Set the write glitch timeout
     * @param timeout ms
     */
    public void setWriteGlitchTimeout(int timeout) {
        writeGlitchTimeout = timeout;
        setAttribute("WRITE_GLITCH_TIMEOUT", Integer.toString(writeGlitchTimeout));
    }
    
    /**
     * You might think that you can call this method very many times and the return value is immutable, but that's not so,
     * the output of this is cached for speed.
     * @return mutability of this table, if it is Immutable, we know that values do not change once written
     * otherwise we may assume they do
     */
    public Mutability getMutability() {
        if (mutability == null) {
            byte[] value =
                    getAttribute("MUTABILITY",
                        LindormTableAttributeConstants.DEFAULT_MUTABILITY_BYTES);
            // Mutability.valueOf needs the exact enum constant name; setMutability writes the
            // enum's toString, so the two must stay consistent.
            mutability = Mutability.valueOf(Bytes.toString(value));
        }
        return this.mutability;
    }
    
    /**
     * @return mutability of this table, or null if it is not set
     */
    public Mutability getMutabilityNoDefault() {
        byte[] value = getAttribute("MUTABILITY");
        if (value != null) {
            mutability = Mutability.valueOf(Bytes.toString(value));
            return mutability;
        } 
        return null;
    }
    
    /**
     * Sets the mutability of this table.
     * @param m Immutable means that values do not change once written
     * otherwise we may assume they do
     */
    public void setMutability(Mutability m) {
        mutability = m;
        // Stored as text; a null argument throws NullPointerException after the cache was cleared.
        setAttribute("MUTABILITY", Bytes.toBytes(mutability.toString()));
    }
    

    /**
     * Get the data codec, falling back to the default codec if it is not set.
     */
    public DataCodec getDataCodec() {
        if (dataCodec == null) {
            byte[] value
                    = getAttribute("DATA_CODEC",
                    LindormTableAttributeConstants.DEFAULT_DATA_CODEC_BYTES);
            dataCodec = DataCodec.valueOf(Bytes.toString(value));
        }
        return dataCodec;
    }

    /**
     * Returns null when unset. When the attribute is present, it also overwrites the cached codec.
     */
    public DataCodec getDataCodecNoDefault() {
        byte[] value = getAttribute("DATA_CODEC");
        if (value != null) {
            dataCodec = DataCodec.valueOf(Bytes.toString(value));
            return dataCodec;
        }
        return null;
    }

    public void setDataCodec(DataCodec codec) {
        this.dataCodec = codec;
        setAttribute("DATA_CODEC", Bytes.toBytes(dataCodec.toString()));
    }
    
    /**
     * @return whether leader balance is enabled for this table.
     */
    public boolean isLeaderBalanceEnabled() {
        byte[] value = getAttribute("LEADER_BALANCE_ENABLED",
                LindormTableAttributeConstants.DEFAULT_LEADER_BALANCE_ENABLED_BYTES);
        // Stored in Bytes boolean form, unlike DEFERRED_LOG_FLUSH or READONLY, which are stored as
        // text; the two encodings are not interchangeable.
        return Bytes.toBoolean(value);
    }

    /**
     * Whether or not to balance the leader of this table
     * @param enable true is to balance.
     */
    public void setLeaderBalance(boolean enable) {
        setAttribute("LEADER_BALANCE_ENABLED", Bytes.toBytes(enable));
    }

    /**
     * You might think that you can call this method very many times and the return value is immutable, but that's not so,
     * the output of this is cached for speed.
     * @return true when this table use lindorm hash as the underlying storage engine
     */
    public boolean isHashTable() {
        if (usingHashEngine == null) {
            byte[] value = getAttribute(
                "USE_HASH_ENGINE", 
                LindormTableAttributeConstants.DEFAULT_USING_HASH_ENGINE_BYTES);
            usingHashEngine = Bytes.toBoolean(value);
        }
        return usingHashEngine;
    }
    
    /**
     * @return the hash engine attribute of this table, or null if it is not set.
     */
    public Boolean isHashTableNoDefault() {
        byte[] value = getAttribute(
            "USE_HASH_ENGINE");
        if (value != null) {
            usingHashEngine = Bytes.toBoolean(value);
            return usingHashEngine;
        }
        return null;
    }

    public void setUsingHashEngine(boolean enableHashEngine) {
        this.usingHashEngine = enableHashEngine;
        setAttribute("USE_HASH_ENGINE", Bytes.toBytes(enableHashEngine));
    }
    
    /**
     * @return whether ref split is allowed for this table, or null if it is not set
     */
    public Boolean isRefSplitAllowed() {
        byte[] value = getAttribute("REF_SPLIT_ALLOWED");
        if (value == null) {
            return null;
        }
        return Bytes.toBoolean(value);
    }
    
    /**
     * Sets the ref split allowed of this table
     * @param enabled whether ref split is allowed
     */
    public void setRefSplitAllowed(boolean enabled) {
        setAttribute("REF_SPLIT_ALLOWED", Bytes.toBytes(enabled));
    }
    
    /**
     * You might think that you can call this method very many times and the return value is immutable, but that's not so,
     * the output of this is cached for speed.
     * @return max pk column length of this table
     */
    public int getMaxPkColumnLength() {
        if (maxPkColumnLength == null) {
            byte[] value = getAttribute(
                "MAX_PK_LEN", 
                LindormTableAttributeConstants.DEFAULT_MAX_PK_COLUMN_LENGTH_BYTES);
            // Stored as a binary int from Bytes.toBytes(int), not as decimal text like the glitch
            // timeouts.
            this.maxPkColumnLength = Bytes.toInt(value);
        }
        return maxPkColumnLength;
    }
    
    /**
     * @return max pk column length of this table, or null if it is not set
     */
    public Integer getMaxPkColumnLengthNoDefault() {
        byte[] value = getAttribute("MAX_PK_LEN");
        if (value != null) {
            maxPkColumnLength = Bytes.toInt(value);
            return maxPkColumnLength;
        }
        return null;
    }
    
    /**
     * Sets the max Pk column length of this table
     * @param maxPkColumnLength pk limit for pk size
     */
    public void setMaxPkColumnLength(int maxPkColumnLength) {
        // Zero and negative values are rejected before the cache or the attribute changes.
        if (maxPkColumnLength <= 0) {
            throw new IllegalArgumentException("Illegal maxPkColumnLength value [" + maxPkColumnLength 
                    + "], must be a positive value.");
        }

        this.maxPkColumnLength = maxPkColumnLength;
        setAttribute("MAX_PK_LEN", Bytes.toBytes(maxPkColumnLength));
    }
    
    /**
     * You might think that you can call this method very many times and the return value is immutable, but that's not so,
     * the output of this is cached for speed.
     * @return max non pk column length of this table
     */
    public int getMaxNonPkColumnLength() {
        if (maxNonPkColumnLength == null) {
            byte[] value = getAttribute(
                "MAX_NONPK_LEN", 
                LindormTableAttributeConstants.DEFAULT_MAX_NON_PK_COLUMN_LENGTH_BYTES);
            this.maxNonPkColumnLength = Bytes.toInt(value);
        }
        return maxNonPkColumnLength;
    }
    
    /**
     * @return max non pk column length of this table, if not exist default value, return null
     */
    public Integer getMaxNonPkColumnLengthNoDefault() {
        byte[] value = getAttribute("MAX_NONPK_LEN");
        if (value != null) {
            maxNonPkColumnLength = Bytes.toInt(value);
            return maxNonPkColumnLength;
        }
        return null;
    }
    
    /**
     * Sets the max Non-Pk column length of this hash table
     * @param maxNonPkColumnLength Non-Pk limit for pk size
     */
    public void setMaxNonPkColumnLength(int maxNonPkColumnLength) {
        // Zero and negative values are rejected before the cache or the attribute changes.
        if (maxNonPkColumnLength <= 0) {
            throw new IllegalArgumentException("Illegal maxNonPkColumnLength value [" + maxNonPkColumnLength 
                    + "], must be a positive value.");
        }
        
        this.maxNonPkColumnLength = maxNonPkColumnLength;
        setAttribute("MAX_NONPK_LEN", Bytes.toBytes(maxNonPkColumnLength));
    }
    
    /**
     * A missing SS_STREAM_SCHEMA is not cached, so each call repeats the lookup. Without a schema,
     * the result is false.
     */
    public boolean isIdempotentEnabled() {
        if (streamSchema == null) {
            byte[] value = getAttribute("SS_STREAM_SCHEMA");
            if(value != null) {
                streamSchema = new StreamSchema();
                streamSchema.fromBytes(value);
            }
            
        }
        
        if (streamSchema == null) {
            return false;
        }
        return streamSchema.hasIdempotentFamily();
    }
    
    public StreamSchema getStreamSchema() {
        if(streamSchema == null) {
            byte[] value = getAttribute("SS_STREAM_SCHEMA");
            if(value != null) {
                streamSchema = new StreamSchema();
                streamSchema.fromBytes(value);
            }
            
        }
        return streamSchema;
    }
    
    public void setStreamSchema(StreamSchema schema) {
        this.streamSchema = schema;
        // A null schema throws NullPointerException here, after the cached field was set to null.
        setAttribute("SS_STREAM_SCHEMA", streamSchema.getBytes());
    }

    public void setAllowFiltering(boolean value) {
        this.allowFiltering = value;
        setAttribute("ALLOW_FILTERING", Bytes.toBytes(value));
    }

    /**
     * Get the allowFiltering attribute.  If not exists, set the default value to be true.
     * @return allowFiltering.
     */
    public boolean isAllowFiltering() {
        // An absent attribute counts as true, the opposite of most flags here, and that default is
        // cached.
        if (allowFiltering == null) {
            byte[] value = getAttribute("ALLOW_FILTERING");
            if (value == null) {
                allowFiltering = true;
            } else {
                allowFiltering = Bytes.toBoolean(value);
            }
        }
        return allowFiltering;
    }

    public void setReadOnly(boolean readOnly) {
        setAttribute(
            "READONLY",
            readOnly ? 
                    Bytes.toBytes(Boolean.TRUE.toString()) :
                    Bytes.toBytes(Boolean.FALSE.toString())
        );
    }

    /**
     * Looks up the setting specified for the readonly flag on this table. If the attribute is not specified, return Null
     * @return null or true or false.
     */
    public Boolean isReadOnlyNoDefault() {
        byte[] value = getAttribute("READONLY");
        return value != null ? Boolean.valueOf(Bytes.toString(value)) : null;
    }

    /**
     * Looks up the setting specified for the readonly flag on this table. If the attribute is not specified, return false
     * @return a boolean
     */
    public boolean isReadOnly() {
        Boolean isReadOnly = isReadOnlyNoDefault();
        // An absent attribute is treated as not read-only.
        return isReadOnly != null ? isReadOnly.booleanValue() : false;
    }

    /**
     * Get the flush size of the region.
     * @return memstore flush size
     */
    public Long getMemStoreFlushSizeNoDefault() {
        byte[] value = getAttribute("MEMSTORE_FLUSHSIZE");
        return value != null ? Long.valueOf(Bytes.toString(value)) : null;
    }

    /**
     * Get the flush size of the region.
     * @return memstore flush size
     */
    public long getMemStoreFlushSize() {
        Long value = getMemStoreFlushSizeNoDefault();
        // Default of 134217728 bytes, which is 128 * 1024 * 1024, or 128 MiB; it applies only when
        // the attribute is absent.
        return value != null ? value.longValue() : 134217728L;
    }

    /**
     * Set the flush size of the region.
     * @param memstoreFlushSize flush size
     */
    public void setMemStoreFlushSize(long memstoreFlushSize) {
        // Stored as decimal text, matching the Long.valueOf parse in
        // getMemStoreFlushSizeNoDefault.
        setAttribute("MEMSTORE_FLUSHSIZE", Bytes.toBytes(Long.toString(memstoreFlushSize)));
    }

    /**
     * Set the conflict resolver of the table.
     * @param resolver resolver info string
     */
    public void setConflictResolver(String resolver) {
        setAttribute("CONFLICT_RESOLVER", resolver);
    }

    /**
     * Set the conflict resolver of the table.
     * @param resolver conflict resolver
     */
    public void setConflictResolver(ConflictResolverSchema resolver) {
        setAttribute("CONFLICT_RESOLVER", resolver.toString());
    }

    /**
     * Get the conflict resolver of the table.
     * @return conflict resolver string, or null if it is not set
     */
    public String getConflictResolverString() {
        byte[] value = getAttribute("CONFLICT_RESOLVER");
        return value == null ? null : Bytes.toString(value);
    }

    /**
     * Get the conflict resolver of the table.
     * @return ConflictResolverSchema conflict resolver
     */
    public ConflictResolverSchema getConflictResolver() {
        ConflictResolverSchema resolver = getConflictResolverNoDefault();

        // if not set, will return resolver with default conflict resolver type, resolver policy
        return resolver != null ? resolver : new ConflictResolverSchema();
    }

    public ConflictResolverSchema getConflictResolverNoDefault() {
        byte[] value = getAttribute("CONFLICT_RESOLVER");
        if (value != null) {
            ConflictResolverSchema resolver = ConflictResolverSchema.fromString(Bytes.toString(value));
            return resolver;
        }
        return null;
    }
    
    /**
     * Looks up the setting specified for the skip replica consensus flag on this table. If the attribute is not specified, return null
     * @return null or true or false.
     */
    public Boolean isSkipReplicaConsensusNoDefault() {
        byte[] value = getAttribute("SKIP_REPLICA_CONSENSUS");
        return value != null ? Boolean.valueOf(Bytes.toString(value)) : null;
    }


    /**
     * Looks up the setting specified for the skip replica consensus flag on this table. If the attribute is not specified, return false
     * @return a boolean
     */
    public boolean isSkipReplicaConsensus() {
        Boolean value = isSkipReplicaConsensusNoDefault();
        return value != null ? value : false;
    }

    /**
     * Also updates the cached walEditWithFullRow, so isWalEditWithFullRow reflects this call.
     */
    public void setWalEditWithFullRow(boolean enabled) {
        setAttribute("WAL_EDIT_WITH_FULL_ROW",
                Bytes.toBytes(Boolean.toString(enabled)));
        walEditWithFullRow = enabled;
    }

    public Boolean isWalEditWithFullRow() {
        if (walEditWithFullRow == null) {
            byte[] value = getAttribute("WAL_EDIT_WITH_FULL_ROW");
            if (value == null) {
                // default not use full row
                walEditWithFullRow = false;
            } else {
                walEditWithFullRow = Boolean.valueOf(Bytes.toString(value));
            }
        }
        return walEditWithFullRow;
    }

    /**
     * An absent attribute defaults to true, unlike WAL_EDIT_WITH_FULL_ROW, which defaults to
     * false.
     */
    public Boolean isFullRowEditCarryLatestData() {
        if (fullRowEditCarryLatestData == null) {
            byte[] value = getAttribute("FULL_ROW_EDIT_CARRY_LATEST_DATA");
            if (value == null) {
                // default carry the latest data
                fullRowEditCarryLatestData = true;
            } else {
                fullRowEditCarryLatestData = Boolean.valueOf(Bytes.toString(value));
            }
        }
        return fullRowEditCarryLatestData;
    }

    /**
     * Also updates the cached fullRowEditCarryLatestData, so a later read returns the new value.
     */
    public void setFullRowEditCarryLatestData(boolean carried) {
        setAttribute("FULL_ROW_EDIT_CARRY_LATEST_DATA",
                Bytes.toBytes(Boolean.toString(carried)));
        fullRowEditCarryLatestData = carried;
    }

    /**
     * Sets the skip replica consensus flag of this table
     * @param skipReplicaConsensus skip check replica consensus
     */
    public void setSkipReplicaConsensus(boolean skipReplicaConsensus) {
        setAttribute("SKIP_REPLICA_CONSENSUS", Bytes.toBytes(Boolean.toString(skipReplicaConsensus)));
    }

    /**
     * Builds a pipe-separated argument string with only the class name filled in; the other fields
     * are empty.
     */
    public void addCoprocessorByClass(String className) throws LindormException {
        addCoprocessorByArgs("|" + className + "||");
    }

    /**
     * Rejects arguments that do not match the value pattern and class names already attached, then
     * stores the new entry under the next free coprocessor$N key.
     */
    public void addCoprocessorByArgs(String fullArgs) throws LindormException {
        Matcher valueMatcher = LindormTableAttributeConstants.CP_TABLE_ATTR_VALUE_PATTERN.matcher(fullArgs);
        if (!valueMatcher.matches())
            throw new LindormException("The args '" + fullArgs + "' don't match the pattern");
        // Group 2 of the value pattern holds the class name; surrounding whitespace is ignored for
        // duplicate checks.
        String classNameFromArgs = valueMatcher.group(2).trim();

        if (hasCoprocessor(classNameFromArgs)) {
            throw new LindormException("Coprocessor " + classNameFromArgs + " already exists.");
        }

        int maxCoprocessorNumber = 0;
        for (Map.Entry<String, byte[]> e : attributes.entrySet()) {
            Matcher keyMatcher = LindormTableAttributeConstants.CP_TABLE_ATTR_KEY_PATTERN.matcher(e.getKey());
            if (!keyMatcher.matches())
                continue;
            // N is one more than the highest existing suffix, not the count of entries. For
            // example, keys $1 and $5 give $6, so a removed slot is never reused.
            maxCoprocessorNumber = Math.max(Integer.parseInt(keyMatcher.group(1)), maxCoprocessorNumber);
        }
        maxCoprocessorNumber++;
        String key = "coprocessor$" + Integer.toString(maxCoprocessorNumber);
        setAttribute(key, fullArgs);
    }

    /**
     * Check if the table has an attached co-processor represented by the name className 
     *
     * @param className - Class name of the co-processor
     * @return true of the table has a co-processor className
     */
    public boolean hasCoprocessor(String className) {
        // Entries whose key or value does not match the patterns are skipped rather than raising
        // an error.
        for (Map.Entry<String, byte[]> e : attributes.entrySet()) {
            Matcher keyMatcher = LindormTableAttributeConstants.CP_TABLE_ATTR_KEY_PATTERN.matcher(e.getKey());
            if (!keyMatcher.matches()) {
                continue;
            }
            Matcher valueMatcher = LindormTableAttributeConstants.CP_TABLE_ATTR_VALUE_PATTERN.
                    matcher(Bytes.toString(e.getValue()));
            if (!valueMatcher.matches()) {
                continue;
            }
            String clazz = valueMatcher.group(2).trim();
            if (clazz.equals(className.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first match in map iteration order; doing nothing is not an error.
     */
    public void removeCoprocessor(String className) {
        String match = null;
        for (Map.Entry<String, byte[]> e : attributes.entrySet()) {
            Matcher keyMatcher = LindormTableAttributeConstants.CP_TABLE_ATTR_KEY_PATTERN.matcher(e.getKey());
            if (!keyMatcher.matches())
                continue;
            Matcher valueMatcher = LindormTableAttributeConstants.CP_TABLE_ATTR_VALUE_PATTERN.matcher(Bytes.toString(e.getValue()));
            if (!valueMatcher.matches())
                continue;
            String clazz = valueMatcher.group(2).trim();
            if (clazz.equals(className.trim())) {
                match = e.getKey();
                break;
            }
        }
        if (match != null)
            removeAttribute(match);
    }
    
    /**
     * Returns null, not an empty map, when no coprocessor keys exist.
     */
    public Map<String, byte[]> getCoprocessorAttrs() {
        Map<String, byte[]> cpAttributes = null;
        
        for (Map.Entry<String, byte[]> e : attributes.entrySet()) {
            Matcher keyMatcher = LindormTableAttributeConstants.CP_TABLE_ATTR_KEY_PATTERN.matcher(e.getKey());
            if (!keyMatcher.matches())
                continue;
            
            if (cpAttributes == null) {
                cpAttributes = new HashMap<String, byte[]>();
            }
            cpAttributes.put(e.getKey(), e.getValue());
        }
        return cpAttributes;
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
