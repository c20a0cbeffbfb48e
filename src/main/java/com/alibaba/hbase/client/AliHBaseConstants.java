/*
 * Holds configuration key names and their defaults for the client, attribute names for table
 * metadata, and three static helpers. isHBaseUEConnectionString and isHBaseMultiConnectionString
 * read identifier substrings from a Hadoop Configuration, using the DEFAULT_ constants when unset,
 * and test whether a host string contains them. The first also falls back to comparing the host
 * string's port with four known port numbers. getHaClusterID resolves the HA cluster id from a
 * newer key, then an older one. The class has no instance state.
 */
package com.alibaba.hbase.client;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.google.common.base.Strings;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliHBaseConstants {
	/**
	 * Used only by isHBaseUEConnectionString, to log a port parse that failed.
	 */
	private static final Logger LOG= LoggerFactory.getLogger(AliHBaseConstants.class);

    public final static String USERNAME = "hbase.client.username";
    public final static String PASSWORD = "hbase.client.password";
	public final static String INSTANCEID = "hbase.client.instanceid";

	public final static String ALIHBASE_CLIENT_SCANNER_CACHING = "alihbase.client.scanner.caching";
	/**
	 * Only the default and maximum caching values are declared; nothing in this class applies
	 * them.
	 */
	public final static int ALIHBASE_CLIENT_SCANNER_CACHING_DEFAULT = 100;
	public final static int ALIHBASE_CLIENT_SCANNER_CACHING_MAX = 1000;

	public final static String ALIHBASE_SERVER_NAME = "hbase.client.endpoint";
	/**
	 * These four ports are what isHBaseUEConnectionString accepts when the host string contains
	 * neither identifier.
	 */
	public final static int DEFAULT_THRIFT_PORT = 9190;
	public final static int DEFAULT_SERVERLESS_PORT = 443;
	public final static int DEFAULT_RPC_SERVERLESS_PORT = 30022;
	public final static int DEFAULT_ALIHBASEUE_PORT = 30020;
	public final static String ALIHBASE_ACCESS_FROM_INTERNET = "hbase.access.from.internet";
	public final static boolean ALIHBASE_ACCESS_FROM_INTERNET_DEFAULT = false;
	public final static String ALIHBASE_USE_THRIFT = "hbase.client.use.thrift";
	public final static boolean ALIHBASE_USE_THRIFT_DEFAULT = false;

	public final static String SERVERLESS_IDENTIFIER = "hbase.serverless.identifier";
	/**
	 * Default substring searched for in the host string when SERVERLESS_IDENTIFIER is not set.
	 */
	public final static String DEFAULT_SERVERLESS_IDENTIFIER = "-hbase-serverless";
	public final static String HBASEUE_IDENTIFIER = "hbase.hbaseue.identifier";
	public final static String DEFAULT_HBASEUE_IDENTIFIER = "-proxy-hbaseue";
	public final static String HBASEUE_FACTORY_IMPL= "hbase.hbaseue.factory.impl";
	public final static String HBASE_CU_LIMIT= "hbase.client.cu.limit";
	public final static int DEFAULT_HBASEUE_CU_LIMIT= -1;
	public final static String HBASE_CU_IN_BYTES= "hbase.client.cu.in.bytes";
	public final static int DEFAULT_HBASE_CU_IN_BYTES= 4096;
	public final static String SOCKET_TIMEOUT_CONNECT= "hbase.ipc.client.socket.timeout.connect";
	public final static int DEFAULT_SOCKET_TIMEOUT_CONNECT= 10000;

	public final static String PUBLIC_HOSTNAME_IDENTIFIER = "hbase.public.hostname.identifier";
	public final static String DEFAULT_PUBLIC_HOSTNAME_IDENTIFIER = "-proxy-hbaseue-pub";

	public final static String LINDORM_PUBLIC_HOSTNAME_IDENTIFIER = "lindorm.public.hostname.identifier";
	public final static String DEFAULT_LINDORM_PUBLIC_HOSTNAME_IDENTIFIER = "-proxy-lindorm-pub";
	public final static String LINDORM_STANDALONE_HOSTNAME_IDENTIFIER = "lindorm.standalone.public.hostname.identifier";
	public final static String DEFAULT_LINDORM_STANDALONE_HOSTNAME_IDENTIFIER = "standalone";

	public final static String HBASE_MULTI_IDENTIFIER= "hbase.hbase.multi.identifier";
	/**
	 * Default substring that isHBaseMultiConnectionString looks for when HBASE_MULTI_IDENTIFIER is
	 * not set.
	 */
	public final static String DEFAULT_HBASE_MULTI_IDENTIFIER= "-proxy.bds.rds.aliyuncs.com";

	public final static String ENCODING_SETTING = "DATA_BLOCK_ENCODING";
	public final static String INDEX_ENCODING = "INDEX";

	public final static String COMPRESSION__SETTING = "COMPRESSION";
	public final static String ZSTD_COMPRESSION = "ZSTD";

    public final static String ALIHBASE_CLUSTER_TYPE = "hbase.cluster.type";

    public final static String HACLIENT_BASE_NODE = "haclient.base.node";
    public final static String HACLIENT_BASE_NODE_DEFAULT = "/haclient";
    public final static String HACLIENT_CLUSTER_ID = "hbase.hacluster.id";
    public final static String HACLIENT_CLUSTER_ID_DEFAULT ="haclient.cluster.id";
    public final static String OLD_HACLIENT_CLUSTER_ID = "haclient.cluster.id";
    /**
     * toString returns the stored text, which equals the constant name for both values, so
     * toString and name() agree.
     */
    public enum ClusterType {
        HBASE("HBASE"), HBASEUE("HBASEUE");
        private final String value;

        ClusterType(String value){
            this.value=value;
        }

        public String toString() {
            return value;
        }
    }


	//make it a global check, it will check the hbaseue, and serverless connection
	public static boolean isHBaseUEConnectionString(Configuration conf, String hostStr){
		// Identifiers are read from conf on every call, so overriding either key changes what
		// matches; conf is used before hostStr is checked, so it must be non-null.
		String hbaseueIdentifier = conf.get(AliHBaseConstants.HBASEUE_IDENTIFIER, AliHBaseConstants.DEFAULT_HBASEUE_IDENTIFIER);
		String serverlessIdentifier = conf.get(AliHBaseConstants.SERVERLESS_IDENTIFIER, AliHBaseConstants.DEFAULT_SERVERLESS_IDENTIFIER);
		// A null or empty host string returns false before any substring or port test.
		if (Strings.isNullOrEmpty(hostStr))
			return false;
		// The test matches a substring anywhere, so "x-hbase-serverless-y" matches the default
		// serverless identifier.
		if (hostStr.contains(hbaseueIdentifier) || hostStr.contains(serverlessIdentifier))
			return true;

		//no identifier in the host string, fall back to checking the port
		if (hostStr.contains(":"))
		{
			// Every exception from splitting or number parsing is caught below and turned into
			// false.
			try {
				// A string made only of colons splits into an empty array, since Java drops
				// trailing empty parts; the length guard then skips the port check and the method
				// returns false.
				String[] array = hostStr.split(":");
				if (array.length > 0) {
					int port = 0;
					// A four-part string whose second part is numeric takes its port from there,
					// so "h:30020:a:b" gives 30020 and returns true. Any other shape uses the last
					// part: "h:9190" gives 9190 and returns true, while "h:8080" returns false.
					if (array.length == 4 && StringUtils.isNumeric(array[1]))
						port = Integer.valueOf(array[1]);
					else
						port = Integer.valueOf(array[array.length - 1]);
					//check this port
					if (port == AliHBaseConstants.DEFAULT_ALIHBASEUE_PORT
							|| port == AliHBaseConstants.DEFAULT_THRIFT_PORT
							|| port == AliHBaseConstants.DEFAULT_SERVERLESS_PORT
							|| port == AliHBaseConstants.DEFAULT_RPC_SERVERLESS_PORT)
						return true;
				}
			}catch (Throwable t){
				// A non-numeric or out-of-range last part, such as "h:abc", throws
				// NumberFormatException, which is logged here.
				LOG.warn("Check is ue connection failed.", t);
				return false;
			}
		}
		// Reached when there is no colon or when the parsed port matches none of the four.
		return false;
	}

	//checks whether the host string contains the multi-cluster identifier
	public static boolean isHBaseMultiConnectionString(Configuration conf, String hostStr){
		// As in the UE check, the identifier is read per call, and conf must be non-null.
		String hbaseMultiIdentifier = conf.get(AliHBaseConstants.HBASE_MULTI_IDENTIFIER, AliHBaseConstants.DEFAULT_HBASE_MULTI_IDENTIFIER);
		if (Strings.isNullOrEmpty(hostStr))
			return false;
		// A plain containment test, so the identifier may appear anywhere in the host string.
		if (hostStr.contains(hbaseMultiIdentifier))
			return true;
		return false;
	}
	
	
	
	public final static String STOP_FAKE_HBASE_CLIENT = "hbase.stopfake.hbaseclient";
	public final static String ALLOW_FULL_TALBE_SCAN = "ALLOW_FULL_TALBE_SCAN";
	public final static String MUTABILITY = "MUTABILITY";
	public final static String COLD_BOUNDARY = "CHS";
	public final static String CHS_L = "CHS_L";
    public final static int CHS_MAX_LAYER = 5;
    // CHS promote on major compact
	public final static String CHS_PROMOTE_ON_MAJOR = "CHS_PROMOTE_ON_MAJOR";
	// HOT_ONLY mode
	public final static String HOT_ONLY = "HOT_ONLY";
	public final static String COLD_HOT_MERGE = "COLD_HOT_MERGE";
	public final static String HOT_FIRST = "COLD_HOT_MERGE";
	
	
	public final static String STORAGE_POLICY = "STORAGE_POLICY";
	public final static String STORAGETYPE_COLD = "COLD";
	public final static String STORAGETYPE_DEFAULT = "DEFAULT";


	//dual service active standby client parameters
	public final static String DUALSERVICE_ENABLE = "hbase.dualservice.enable";
	public final static boolean DUALSERVICE_ENABLE_DEFAULT = false;
	public final static String DUALSERVICE_TABLE_ENABLE = "hbase.dualservice.table.enable";
	public final static boolean DEFAULT_DUALSERVICE_TABLE_ENABLE = false;
	public final static String DUALSERVICE_GLITCHTIMEOUT="hbase.dualservice.glitchtimeout";
	public final static int DEFAULT_DUALSERVICE_GLITCHTIMEOUT=30;
	public final static String DUALSERVICE_ACTIVE_EXECUTOR_THREAD="hbase.dualservice.active.executor.thread";
	public final static int DEFAULT_DUALSERVICE_ACTIVE_EXECUTOR_THREAD= 100;
	public final static String DUALSERVICE_STANDBY_EXECUTOR_THREAD="hbase.dualservice.standby.executor.thread";
	public final static int DEFAULT_DUALSERVICE_STANDBY_EXECUTOR_THREAD=10;
	public final static String DUALSERVICE_ACTIVE_EXECUTOR_QUEUE="hbase.dualservice.active.executor.queue";
	public final static int DEFAULT_DUALSERVICE_ACTIVE_EXECUTOR_QUEUE=256;
	public final static String DUALSERVICE_STANDBY_EXECUTOR_QUEUE="hbase.dualservice.standby.executor.queue";
	public final static int DEFAULT_DUALSERVICE_STANDBY_EXECUTOR_QUEUE=256;
	public final static String DUALSERVICE_TRACE_ENABLE="hbase.dualservice.trace.enable";
	public final static boolean DEFAULT_DUALSERVICE_TRACE_ENABLE=true;
	public final static String DUALSERVICE_TRACE_PERIOD="hbase.dualservice.trace.period";
	/**
	 * 5*60*1000L evaluates to 300000; the L suffix makes the product a long.
	 */
	public final static long DEFAULT_DUALSERVICE_TRACE_PERIOD=5*60*1000L;

	//autoswitch
	public final static String AUTOSWITCH_ENABLE="hbase.autoswitch.enable";
	public final static boolean DEFAULT_AUTOSWITCH_ENABLE=false;

	public final static String AUTOSWITCH_SWITCH_LEVEL="hbase.autoswitch.switch.level";
	public final static String DEFAULT_AUTOSWITCH_SWITCH_LEVEL="CONNECTION";

	public final static String CONNECTION_ACTIVE_FAIL_LIMIT="connection.autoswitch.active.fail.limit";
	public final static int DEFAULT_CONNECTION_ACTIVE_FAIL_LIMIT=50;
	public final static String CONNECTION_ACTIVE_FAIL_LIMIT_PECENTAGE="connection.autoswitch.active.fail.limit.percentage";
	/**
	 * The default is written as a fraction, 0.1f, not as a whole percentage.
	 */
	public final static float DEFAULT_CONNECTION_ACTIVE_FAIL_LIMIT_PECENTAGE=0.1f;
	public final static String CONNECTION_STANDBY_SUCCESS_LIMIT="connection.autoswitch.standby.success.limit";
	public final static int DEFAULT_CONNECTION_STANDBY_SUCCESS_LIMIT=5;
	public final static String TABLE_ACTIVE_FAIL_LIMIT="table.autoswitch.active.fail.limit";
	public final static int DEFAULT_TABLE_ACTIVE_FAIL_LIMIT=25;
	public final static String TABLE_ACTIVE_FAIL_LIMIT_PECENTAGE="table.autoswitch.active.fail.limit.percentage";
	public final static float DEFAULT_TABLE_ACTIVE_FAIL_LIMIT_PECENTAGE=0.1f;
	public final static String TABLE_STANDBY_SUCCESS_LIMIT="table.autoswitch.standby.success.limit";
	public final static int DEFAULT_TABLE_STANDBY_SUCCESS_LIMIT=3;
	public final static String KEY_ACTIVE_FAIL_LIMIT="key.autoswitch.active.fail.limit";
	public final static int DEFAULT_KEY_ACTIVE_FAIL_LIMIT=10;
	public final static String KEY_STANDBY_SUCCESS_LIMIT="key.autoswitch.standby.success.limit";
	public final static int DEFAULT_KEY_STANDBY_SUCCESS_LIMIT=1;
	public final static String AUTOSWITCH_INTERVAL="autoswitch.interval";
	/**
	 * Long.MAX_VALUE as the default leaves the interval effectively unbounded for any comparison
	 * against it.
	 */
	public final static long DEFAULT_AUTOSWITCH_INTERVAL=Long.MAX_VALUE;

	//phoenix on lindorm

	public final static String IN_PHOENIX_ON_LINDORM = "hbase.hbaseue.phoenix.enabled";
	public final static boolean DEFAULT_IN_PHOENIX_ON_LINDORM = false;

	//multi dual service request header
	public final static String START_TS_HEADER = "startTs";
	public final static String FAILMARKER = "failed";
	public final static String ClUSTER_SWITCH_COMMAND_WAITTIME = "hbase.cluster.switcher.command.waittime";
	public final static int DEFAULT_ClUSTER_SWITCH_COMMAND_WAITTIME = 200;
	/**
	 * Unlike the wait time above, neither this key nor the shutdown-wait key has a default
	 * declared here.
	 */
	public final static String ClUSTER_SWITCH_POOL_SIZE = "hbase.cluster.switcher.pool.size";
	public final static String ClUSTER_SWITCH_SHUTDOWN_WAIT = "hbase.cluster.switcher.shutdown.wait";


	// table meta attribute keys
	public static final String TABLE_ATTRIBUTES_KEY = "LINDORM_TABLE_ATTRS";
	/**
	 * Each byte form is computed once at class initialisation from its String key, so the two
	 * forms of every key stay paired.
	 */
	public static final byte[] TABLE_ATTRIBUTES_KEY_BYTES = Bytes.toBytes(TABLE_ATTRIBUTES_KEY);
	public static final String INDEX_NAMES_KEY = "LINDORM_INDEX_NAME_ATTRS";
	public static final byte[] INDEX_NAMES_KEY_BYTES = Bytes.toBytes(INDEX_NAMES_KEY);
	public static final String INDEX_ID_KEY = "LINDORM_INDEX_ID_ATTRS";
	public static final byte[] INDEX_ID_KEY_BYTES = Bytes.toBytes(INDEX_ID_KEY);
	public static final String SILENCE_INDEXES_KEY = "LINDORM_SILENCE_INDEXES_ATTRS";
	public static final byte[] SILENCE_INDEXES_KEY_BYTES = Bytes.toBytes(SILENCE_INDEXES_KEY);
	public static final String FAMILY_ATTRIBUTES_KEY = "LINDORM_FAMILY_ATTRS";
	public static final byte[] FAMILY_ATTRIBUTES_KEY_BYTES = Bytes.toBytes(FAMILY_ATTRIBUTES_KEY);

	public static final String PK_ATTRIBUTES_KEY = "LINDORM_PK_ATTRS";
	public static final byte[] PK_ATTRIBUTES_KEY_BYTES = Bytes.toBytes(PK_ATTRIBUTES_KEY);
	public static final String NONPK_ATTRIBUTES_KEY = "LINDORM_NONPK_ATTRS";
	public static final byte[] NONPK_ATTRIBUTES_KEY_BYTES = Bytes.toBytes(NONPK_ATTRIBUTES_KEY);


	public static final String TABLESERVICE_ATTRIBUTES_KEY = "TABLESERVICE_ATTRS";
	public static final byte[] TABLESERVICE_ATTRIBUTES_KEY_BYTES = Bytes.toBytes(TABLESERVICE_ATTRIBUTES_KEY);


	/**
	 * Returns null when neither key is set.
	 */
	public static String getHaClusterID(Configuration conf){
		// Read with no default, so an unset key yields null and triggers the fallback below;
		// isBlank also treats a whitespace-only value as unset.
		String haClusterID = conf.get(AliHBaseConstants.HACLIENT_CLUSTER_ID);
		// fall back to the older key haclient.cluster.id
		if (StringUtils.isBlank(haClusterID))
			haClusterID = conf.get(AliHBaseConstants.OLD_HACLIENT_CLUSTER_ID);
		return haClusterID;
	}

}
