/*
 * Collects the string keys, allowed values and defaults for column family attributes such as
 * compression, block size, bloom filter, storage type, TTL, versions, cold/hot separation and
 * encryption, shared as plain constants by code that builds or reads family attributes.
 */
package com.alibaba.lindorm.client.schema;

public class LindormFamilyAttributeConstants {

    // column compression
    public static final String COMPRESSION               = "COMPRESSION";
    public static final String COMPRESSION_COMPACT       = "COMPRESSION_COMPACT";
    /**
     * The string NONE is also the value used for data block encoding, bloom filter and encryption,
     * so only the attribute key tells these settings apart; compare a value together with its key.
     */
    public static final String COMPRESSION_NONE          = "NONE";
    public static final String COMPRESSION_LZO           = "LZO";
    public static final String COMPRESSION_ZSTD          = "ZSTD";
    public static final String COMPRESSION_LZ4           = "LZ4";
    public static final String DEFAULT_COMPRESSION       = COMPRESSION_NONE;

    // block size
    public static final String BLOCKSIZE                 = "BLOCKSIZE";
    /**
     * 65536 is 64 × 1024.
     */
    public static final int    DEFAULT_BLOCKSIZE         = 65536;

    // block cache
    public static final String BLOCKCACHE                = "BLOCKCACHE";
    public static final boolean DEFAULT_BLOCKCACHE       = true;

    // compaction compression level
    public static final String COMPACTION_COMPRESSION_LEVEL         = "COMPACTION_COMPRESSION_LEVEL";
    /**
     * Declared as a short, so the literal -1 fits without a cast; it is a separate setting from
     * the algorithm chosen through COMPRESSION.
     */
    public static final short DEFAULT_COMPACTION_COMPRESSION_LEVEL  = -1;


    // data block encoding
    public static final String DATA_BLOCK_ENCODING               = "DATA_BLOCK_ENCODING";
    public static final String DATA_BLOCK_ENCODING_NONE          = "NONE";
    public static final String DATA_BLOCK_ENCODING_DIFF          = "DIFF";
    public static final String DATA_BLOCK_ENCODING_INDEX         = "INDEX";
    /**
     * Unlike compression, whose default is NONE, the encoding default is INDEX rather than NONE.
     */
    public static final String DEFAULT_DATA_BLOCK_ENCODING       = DATA_BLOCK_ENCODING_INDEX;

    // storage type
    public static final String STORAGE_TYPE           = "STORAGETYPE";
    public static final String STORAGETYPE_COMPACT   = "STORAGETYPE_COMPACT";
    public static final String STORAGE_TYPE_HDD       = "HDD";
    public static final String STORAGE_TYPE_HYBRID    = "HYBRID";
    public static final String STORAGE_TYPE_SSD       = "SSD";
    /**
     * DEFAULT is its own fourth value beside HDD, HYBRID and SSD rather than an alias for one of
     * them.
     */
    public static final String DEFAULT_STORAGE_TYPE   = "DEFAULT";

    public static final String TTL                       = "TTL";
    /**
     * FOREVER is the decimal text of Integer.MAX_VALUE, 2147483647, so a TTL given as FOREVER
     * equals DEFAULT_TTL once parsed as an int.
     */
    public static final String FOREVER                   = Integer.toString(Integer.MAX_VALUE);
    public static final int DEFAULT_TTL                  = Integer.MAX_VALUE;

    /**
     * The key for the maximum is the string VERSIONS, not MAX_VERSIONS; by default one version is
     * kept and none are required as a minimum.
     */
    public static final String MAX_VERSIONS              = "VERSIONS";
    public static final String MIN_VERSIONS              = "MIN_VERSIONS";
    public static final int DEFAULT_MAX_VERSIONS         = 1;
    public static final int DEFAULT_MIN_VERSIONS         = 0;

    /**
     * The key is spelled BLOOMFILTER without an underscore, and the default value is ROW rather
     * than NONE.
     */
    public static final String BLOOM_FILTER              = "BLOOMFILTER";
    public static final String BLOOM_FILTER_NONE         = "NONE";
    public static final String BLOOM_FILTER_ROW          = "ROW";
    public static final String BLOOM_FILTER_ROWCOL       = "ROWCOL";
    public static final String DEFAULT_BLOOM_FILTER      = BLOOM_FILTER_ROW;

    public static final String BF_OPTIMIZE_ON_MAJOR      = "BF_OPTIMIZE_ON_MAJOR";

    public static final String MEMSTORE_FILTER      = "MEMSTORE_FILTER";
    public static final String DEFAULT_MEMSTORE_FILTER = "DISABLED";

    public static final String DFS_REPLICATION = "DFS_REPLICATION";
    /**
     * Held as a short, like the compaction compression level above.
     */
    public static final short DEFAULT_DFS_REPLICATION = 2;

    public static final String TIME_TO_PURGE_DELETES = "TIME_TO_PURGE_DELETES";
    /**
     * Held as a long; 259200000 equals 3 × 86400000.
     */
    public static final long DEFAULT_TIME_TO_PURGE_DELETES = 259200000L;

    public static final String COMPACTION_MAJOR_PERIOD = "COMPACTION_MAJOR_PERIOD";
    public static final String COMPACTION_MAXKVNUM = "COMPACTION_MAXKVNUM";


    // In memory cf attribute
    public static final String IN_MEMORY         = "IN_MEMORY";
    public static final boolean DEFAULT_IN_MEMORY = false;


    public static final String KEEP_DELETED_DATA = "KEEP_DELETED_DATA";
    public static final boolean DEFAULT_KEEP_DELETED = false;

    /**
     * The cold/hot keys share the CHS prefix: CHS itself, the CHS_L prefix string and
     * CHS_PROMOTE_ON_MAJOR, with COLD_HOT_MAX_LAYER kept beside them as a plain int of 5.
     */
    public static final String COLD_HOT_SEPARATE = "CHS";

    public static final String COLD_HOT_LAYER_PREFIX = "CHS_L";

    public static final int COLD_HOT_MAX_LAYER = 5;

    public static final String COLD_HOT_PROMOTE_ON_MAJOR = "CHS_PROMOTE_ON_MAJOR";

    /**
     * A boxed Boolean, unlike the primitive defaults elsewhere in this class, so it is created
     * when the class initializes and unboxes to true.
     */
    public static final Boolean COLD_HOT_PROMOTE_ON_MAJOR_DEFAULT = true;

    public static final String HOT_COMPACTION_PERIOD = "HOT_COMPACTION_PERIOD";

    public static final String COLD_DATA_ARCHIVE_DEADLINE = "COLD_DATA_ARCHIVE_DEADLINE";

    public static final String ROWTTL_SCHEMA            = "ROWTTL_SCHEMA";

    public static final String FILEVERSION = "FILEVERSION";

    // encryption
    public static final String DEFAULT_ENCRYPTION = "NONE";
    public static final String ENCRYPTION = "ENCRYPTION";
    public static final String ENCRYPTION_AES = "AES";
    public static final String ENCRYPTION_SMS4 = "SMS4";
}
