/*
 * Gathers the client's shared settings in one place: string keys under the lindorm.client,
 * lindorm.rpc and a few other prefixes, most followed by a typed default, plus fixed sentinel
 * values such as empty row keys, extreme timestamps and message-id bounds. Nothing in this class
 * reads or checks a configuration, and the keys and defaults take effect only where other code
 * looks them up, so renaming a key string stops stored settings under the old name from matching.
 * Most fields are compile-time constants, which the compiler copies into each class that uses
 * them, so changing a value means rebuilding those classes. RETRY_BACKOFF and AVAILABLEMODE are
 * shared mutable objects instead. Two fields hold class literals, so initializing this class needs
 * those types present.
 */
package com.alibaba.lindorm.client;

import com.alibaba.lindorm.client.core.ipc.LindormObjectSerializer;
import com.alibaba.lindorm.client.core.ipc.Serializer;
import com.alibaba.lindorm.client.core.ipc.locator.PingDelayMeasurer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Has only static members and declares no constructor, so the implicit public constructor still
 * allows instances, though none of them carry any state of their own.
 */
public class LindormClientConstants {

    /**
     * A one-character comma string; every piece of code that splits or joins on TOKEN shares it,
     * so changing it changes all of them together.
     */
    public static final String                     TOKEN                                                         = ",";

    /**
     * Ten entries: three 1s, then doubling from 2 up to 64, for a total of 131 across the
     * sequence. The field is neither final nor copied, so assigning it or writing one of its
     * elements changes what every reader in the JVM sees from then on.
     */
    public static int[]                            RETRY_BACKOFF                                                 =
            { 1, 1, 1, 2, 2, 4, 8, 16, 32, 64 };

    /**
     * Has no elements, so no write can change its contents, and the single instance can be handed
     * out wherever an empty key or value is needed.
     */
    public static final byte[]                     EMPTY_BYTE_ARRAY                                              =
            new byte[0];

    /**
     * The same array instance as EMPTY_BYTE_ARRAY, so a reference comparison between the two
     * succeeds.
     */
    public static final byte[]                     EMPTY_START_ROW                                               =
            EMPTY_BYTE_ARRAY;

    /**
     * Also the same instance as EMPTY_START_ROW, so neither == nor content equality can tell an
     * empty start row from an empty end row; only the position where the value is used separates
     * them.
     */
    public static final byte[]                     EMPTY_END_ROW                                                 =
            EMPTY_START_ROW;

    /**
     * Equals 2147483647. Adding any positive number to it overflows, for example FOREVER + 1 ==
     * Integer.MIN_VALUE, so code that adds to it needs long arithmetic or a check against FOREVER
     * first.
     */
    public static final int                        FOREVER                                                       =
            Integer.MAX_VALUE;

    /**
     * Timestamp to use when we want to refer to the latest cell.
     */
    public static final long                       LATEST_TIMESTAMP                                              =
            Long.MAX_VALUE;

    /**
     * Timestamp to use when we want to refer to the oldest cell.
     */
    public static final long                       OLDEST_TIMESTAMP                                              =
            Long.MIN_VALUE;

    /**
     * A charset name rather than a Charset object; String.getBytes(String) with it still declares
     * UnsupportedEncodingException, even though every Java platform must support UTF-8.
     */
    public static final String                     UTF8_ENCODING                                                 =
            "UTF-8";

    /**
     * Request Mode
     */
    public static final String                     MULTIMODE                                                     =
            "MULTI";
    /**
     * SINGLEMODE and RANDOMMODE, together with MULTIMODE, are the three entries placed in
     * AVAILABLEMODE just below.
     */
    public static final String                     SINGLEMODE                                                    =
            "SINGLE";
    public static final String                     RANDOMMODE                                                    =
            "RANDOM";

    /**
     * The ArrayList copy makes the list growable and writable, and final fixes only the reference,
     * so an add or remove anywhere changes the allowed modes for every reader. It starts as MULTI,
     * SINGLE, RANDOM, and contains() on it uses String.equals, so "multi" does not match.
     */
    public static final List<String>               AVAILABLEMODE                                                 =
            new ArrayList<String>(
                Arrays.asList(MULTIMODE, SINGLEMODE, RANDOMMODE));

    /**
     * UNSET_MESSAGE_ID and MIN_MESSAGE_ID are both 0, so a value of 0 alone cannot show whether an
     * id was never set or is the smallest legal id.
     */
    public static final long                       UNSET_MESSAGE_ID                                              =
            0L;

    public static final long                       MIN_MESSAGE_ID                                                =
            0L;

    /**
     * Together with MIN_MESSAGE_ID this spans every non-negative long, 0 through
     * 9223372036854775807.
     */
    public static final long                       MAX_MESSAGE_ID                                                =
            Long.MAX_VALUE;

    public static final boolean                    DEFAULT_IDEMPOTENT_MESSAGE_ENABLED                            =
            false;

    /**
     * 3600 * 24 = 86400, which is one day if the unit is seconds; the unit is not stated here.
     */
    public static final int                        DEFAULT_IDEMPOTENT_WINDOW                                     =
            3600 * 24;

    /**
     * Measured in bytes per its name, so an id made of three-byte UTF-8 characters reaches it at
     * 170 characters (510 bytes), well before 512 characters.
     */
    public static final int                        MAX_IDEMPOTENT_ID_BYTES                                       =
            512;

    /**
     * Client timeout
     */
    public static final String                     TIMEOUT                                                       =
            "lindorm.client.timeout";
    /**
     * milliseconds. 2m
     */
    public static final int                        TIMEOUT_DEFAULT                                               =
            120000;

    /**
     * User name
     */
    public static final String                     USER_NAME                                                     =
            "lindorm.client.username";

    /**
     * Password
     */
    public static final String                     PASSWORD                                                      =
            "lindorm.client.password";

    /**
     * namespace
     */
    public static final String                     NAMESPACE                                                     =
            "lindorm.client.namespace";

    /**
     * Has no default defined beside it, unlike most keys here, so any code that reads it needs its
     * own handling for an unset value.
     */
    public static final String                     SEED_SERVERS                                                  =
            "lindorm.client.seedserver";

    /**
     * ddl & pause
     */
    public static final String                     DDL_MAX_RETRIES_NUMBER                                        =
            "lindorm.client.ddl.max.retries.number";
    /**
     * Default names here use a DEFAULT_ prefix while most others in this class use a _DEFAULT
     * suffix, so search for both forms when looking for a key's default.
     */
    public static final int                        DEFAULT_DDL_MAX_RETRIES_NUMBER                                =
            300;

    public static final String                     DDL_QUERY_PAUSE                                               =
            "lindorm.client.ddl.query.pause";
    public static final int                        DEFAULT_DDL_QUERY_PAUSE                                       =
            1000;

    public static final String                     DDL_TIMEOUT                                                   =
            "lindorm.client.ddl.timeout";
    /**
     * 180000 is three minutes if read as milliseconds, like the other timeouts whose comments
     * state that unit.
     */
    public static final int                        DDL_TIMEOUT_DEFAULT                                           =
            180000;

    /**
     * unit milliseconds, 1m
     */
    public static final String                     SYSTEM_TIMEOUT                                                =
            "lindorm.client.system.timeout";
    public static final int                        SYSTEM_TIMEOUT_DEFAULT                                        =
            60000;

    public static final String                     WIDECOLUMN_ERROR_SILENCE_RATIO                                =
            "lindorm.client.widecolumn.error.silence.ratio";
    /**
     * A negative value lies outside any fraction from 0 to 1, so it cannot be confused with a real
     * ratio; how it is treated is decided where the key is read.
     */
    public static final double                     WIDECOLUMN_ERROR_SILENCE_RATIO_DEFAULT                        =
            -1.0;

    public static final String                     WIDECOLUMN_ERROR_SILENCE_BUFFER                               =
            "lindorm.client.widecolumn.error.silence.buffer";
    /**
     * Paired with the ratio key above under the same error.silence prefix.
     */
    public static final int                        WIDECOLUMN_ERROR_SILENCE_BUFFER_DEFAULT                       =
            100;

    /**
     * Request mode: MULTI, SINGLE or RANDOM.
     */
    public static final String                     REQUESTMODE                                                   =
            "lindorm.client.requestmode";
    /**
     * Repeats "MULTI" as its own literal instead of referring to MULTIMODE. The two are equal, and
     * as interned literals even == holds, but editing one does not change the other.
     */
    public static final String                     DEFAULTMODE                                                   =
            "MULTI";

    /**
     * Connection
     */
    public static final String                     CONNECTION_MAGIC                                              =
            "lindorm.client.connection.magic";
    /**
     * The default is the plain text "MAGIC", used when lindorm.client.connection.magic is not set.
     */
    public static final String                     CONNECTION_MAGIC_DEFAULT                                      =
            "MAGIC";

    /**
     * Has no default defined beside it; unlike the two IDC list keys below, it carries no comment
     * describing its value.
     */
    public static final String                     PRIORITY_IDC                                                  =
            "lindorm.client.priority.idc";

    /**
     * Config the Priority IDC list
     **/
    public static final String                     IDC_PRIORITY_LIST                                             =
            "lindorm.client.idc.priority.list";

    /**
     * Config the nearby IDC list
     */
    public static final String                     IDC_NEARBY_LIST                                               =
            "lindorm.client.idc.nearby.list";

    public static final String                     PREFETCH_ROUTECACHE                                           =
            "lindorm.client.prefetch.routecache";
    /**
     * Route cache prefetch is off unless the key is set to true.
     */
    public static final boolean                    PREFETCH_ROUTECACHE_DEFAULT                                   =
            false;

    public static final String                     REDIRECTLOG                                                   =
            "lindorm.client.redirectlog";
    /**
     * Redirected logging is on by default, and so is asynchronous logging below.
     */
    public static final boolean                    REDIRECTLOG_DEFAULT                                           =
            true;

    /**
     * Client log async or sync
     */
    public static final String                     ASYNC_LOG_ENABLED                                             =
            "lindorm.client.asynclog";
    public static final boolean                    ASYNC_LOG_ENABLED_DEFAULT                                     =
            true;

    public static final String                     EAGLEEYE_ENABLED                                              =
            "lindorm.client.eagleeye.enabled";
    /**
     * The feature this key controls is off unless the key is turned on.
     */
    public static final boolean                    EAGLEEYE_ENABLED_DEFAULT                                      =
            false;

    //same key as EAGLEEYE_ENABLED
    @Deprecated
    public static final String                     EAGLEEYE_EABLED                                               =
            "lindorm.client.eagleeye.enabled";
    /**
     * Holds the same false as EAGLEEYE_ENABLED_DEFAULT, and the deprecated key string above equals
     * the current one, so code reading either pair looks up the same entry and gets the same
     * fallback.
     */
    @Deprecated
    public static final boolean                    EAGLEEYE_EABLED_DEFAULT                                       =
            false;

    /**
     * SlowTrace Configs
     */
    public static final String                     SLOW_TRACE_THRESHOLD                                          =
            "lindorm.client.slowtrace.threshold";
    /**
     * ms
     */
    public static final long                       SLOW_TRACE_THRESHOLD_DEFAULT                                  =
            0L;

    public static final String                     RETRIES_NUMBER                                                =
            "lindorm.client.retries.number";
    /**
     * Five retries by default for ordinary client requests, far fewer than the 300 allowed for
     * DDL.
     */
    public static final int                        RETRIES_NUMBER_DEFAULT                                        =
            5;

    public static final String                     DML_REQUEST_MAX_IDC_NUMS                                      =
            "lindorm.client.dml.request.maxidc.nums";
    /**
     * Two IDC locations at most by default for a single DML request, per the key name.
     */
    public static final int                        DML_REQUEST_MAX_IDC_NUMS_DEFAULT                              =
            2;

    public static final String                     SERVERLIST_REFRESH_SLEEP                                      =
            "lindorm.client.serverlist.refresh.sleep";
    public static final int                        SERVERLIST_REFRESH_SLEEP_DEFAULT                              =
            30000;

    public static final String                     UPDATE_CONFIG_TIMEOUT                                         =
            "lindorm.client.updateconfig.timeout";
    public static final int                        UPDATE_CONFIG_TIMEOUT_DEFAULT                                 =
            3000;

    public static final String                     CLIENT_LOG_LEVEL                                              =
            "lindorm.client.log.level";

    public static final String                     CLIENT_METRICS_ENABLED                                        =
            "lindorm.client.metrics.enabled";
    public static final boolean                    CLIENT_METRICS_ENABLED_DEFAULT                                =
            true;

    public static final String                     CLIENT_METRICS_PERIOD                                         =
            "lindorm.client.metrics.period";
    public static final long                       CLIENT_METRICS_PERIOD_DEFAULT                                 =
            15000;

    public static final String                     CLIENT_METRICS_PRINT_ENABLED                                  =
            "lindorm.client.metrics.print.enabled";
    public static final boolean                    CLIENT_METRICS_PRINT_ENABLED_DEFAULT                          =
            false;

    /**
     * 12h
     */
    public static final String                     CLIENT_METRICS_EXPIRE_TIME                                    =
            "lindorm.client.metrics.expire.time";
    /**
     * Evaluated left to right: 12 * 3600 = 43200 as an int, then * 1000L promotes to long, giving
     * 43200000 ms, which is 12 hours. Larger int factors placed before the L could overflow before
     * the promotion.
     */
    public static final long                       CLIENT_METRICS_EXPIRE_TIME_DEFAULT                            =
            12 * 3600 * 1000L;

    public static final String                     CLIENT_DELAY_RETRY_THREAD_POOL_SIZE                           =
            "lindorm.client.delay.retry.thread.pool";
    /**
     * Note the key ends in pool, not pool.size as the field name suggests; search by the string
     * when tracing configuration files.
     */
    public static final int                        CLIENT_DELAY_RETRY_THREAD_POOL_SIZE_DEFAULT                   =
            20;

    //sorter types
    public static final String                     CLIENT_PING_SORTER                                            =
            "PINGSORTER";
    public static final String                     CLIENT_CONFIG_SORTER                                          =
            "CONFIGSORTER";
    /**
     * The sorter type strings are compared as exact text, so their case and spelling matter.
     */
    public static final String                     CLIENT_NAME_SORTER                                            =
            "NAMESORTER";

    /**
     * Unlike the three values above, this one has no SORTER suffix.
     */
    @Deprecated
    public static final String                     CLIENT_SPECIFIED_SORTER                                       =
            "SPECIFIED";

    /**
     * Has no default defined beside it; the sorter type strings listed above share the same
     * section.
     */
    public static final String                     CLIENT_SORTER_TYPE                                            =
            "lindorm.client.sorter.type";

    public static final String                     CLIENT_RETRY_IF_QUOTA_EXCEEDED                                =
            "lindorm.client.retry.if.quota.exceeded";

    /**
     * Requests that exceed quota are retried unless this is switched off.
     */
    public static final boolean                    CLIENT_RETRY_IF_QUOTA_EXCEEDED_DEFAULT                        =
            true;

    public final static String                     RPC_USE_SEEDSERVER_UNTIL                                      =
            "lindorm.rpc.use.seedserver.until";
    /**
     * A long zero; the key name gives no unit, and the meaning of zero is set by the code that
     * reads it.
     */
    public final static long                       RPC_USE_SEEDSERVER_UNTIL_DEFAULT                              =
            0L;

    public static final String                     RPC_COMMAND_RESULT_THRESHOLD                                  =
            "lindorm.rpc.command.result.threshold";
    /**
     * 1024 * 1024 = 1048576, one MiB if counted in bytes.
     */
    public static final int                        RPC_COMMAND_RESULT_THRESHOLD_DEFAULT                          =
            1024 * 1024;

    public final static String                     RPC_SKIP_ERROR_LOCATION                                       =
            "lindorm.rpc.skip.error.location";

    public final static boolean                    RPC_SKIP_ERROR_LOCATION_DEFAULT                               =
            true;

    /**
     * The key string lindorm.rpc.error.location.time contains neither skip nor expire, so
     * searching configuration files by the field name will not find it.
     */
    public final static String                     RPC_SKIP_ERROR_LOCATION_EXPIRE_TIME                           =
            "lindorm.rpc.error.location.time";

    /**
     * 30000L is 30 seconds if read as milliseconds.
     */
    public final static long                       RPC_SKIP_ERROR_LOCATION_EXPIRE_TIME_DEFAULT                   =
            30000L;

    public static final String                     RPC_PAUSE_TIME                                                =
            "lindorm.rpc.pause.time";
    public static final int                        RPC_PAUSE_TIME_DEFAULT                                        =
            100;

    public static final String                     RPC_TCP_KEEPALIVE                                             =
            "lindorm.rpc.tcpkeepalive";
    public static final boolean                    RPC_TCP_KEEPALIVE_DEFAULT                                     =
            true;

    public static final String                     RPC_IDC_PING_TIMEOUT                                          =
            "lindorm.rpc.idc.ping.timeout";
    /**
     * The IDC ping settings work together: a 1000 timeout per ping, at most 3 pings, a 100 limit
     * on delay for nearby IDCs, a 10000 detection interval and a window of 50. A ping that only
     * just meets the timeout is ten times the nearby limit.
     */
    public static final int                        RPC_IDC_PING_TIMEOUT_DEFAULT                                  =
            1000;

    public static final String                     RPC_IDC_PING_NUM_LIMIT                                        =
            "lindorm.rpc.idc.ping.number.limit";
    public static final int                        RPC_IDC_PING_NUM_LIMIT_DEFAULT                                =
            3;

    public static final String                     RPC_IDC_NEARBY_MAX_PING_DELAY                                 =
            "lindorm.rpc.idc.nearby.max.ping.delay";
    public static final int                        RPC_IDC_NEARBY_MAX_PING_DELAY_DEFAULT                         =
            100;

    public static final String                     RPC_IDC_DETECT_INTERVAL                                       =
            "lindorm.rpc.idc.detect.interval";
    public static final int                        RPC_IDC_DETECT_INTERVAL_DEFAULT                               =
            10000;

    public static final String                     RPC_IDC_PING_WINDOW                                           =
            "lindorm.rpc.idc.ping.window";
    /**
     * A window of 50 samples at one detection every 10000 would span 500000 of the same unit, if
     * each detection adds one sample.
     */
    public static final int                        RPC_IDC_PING_WINDOW_DEFAULT                                   =
            50;

    public static final String                     RPC_TCP_NODELAY                                               =
            "lindorm.rpc.tcpnodelay";
    public static final boolean                    RPC_TCP_NODELAY_DEFAULT                                       =
            true;

    public static final String                     RPC_TIMER_TICK                                                =
            "lindorm.rpc.timer.tick";
    public static final int                        RPC_TIMER_TICK_DEFAULT                                        =
            1000;

    public static final String                     RPC_TIMER_TICK_PER_WHEEL                                      =
            "lindorm.rpc.timer.tickperwheel";
    /**
     * One full turn of the wheel covers 512 ticks; at the default tick of 1000 that is 512000 of
     * the tick's unit.
     */
    public static final int                        RPC_TIMER_TICK_PER_WHEEL_DEFAULT                              =
            512;

    public static final String                     RPC_TIMEOUT                                                   =
            "lindorm.rpc.timeout";
    public static final int                        RPC_TIMEOUT_DEFAULT                                           =
            60000;                                                                                                 //1min

    public static final String                     RPC_TIMEOUT_MIN                                               =
            "lindorm.rpc.timeout.min";
    /**
     * A floor of 10, far below the 60000 default RPC timeout.
     */
    public static final int                        RPC_TIMEOUT_MIN_DEFAULT                                       =
            10;

    //glitch timeout setting
    public static final String                     RPC_GLITCHTIME                                                =
            "lindorm.rpc.glitchtime";

    public static final String                     RPC_CALLBACK_THREADS                                          =
            "lindorm.rpc.callback.threads";
    /**
     * 50 callback threads against a queue limit of 500 gives ten queued callbacks per thread on
     * average when the queue is full.
     */
    public static final int                        RPC_CALLBACK_THREADS_DEFAULT                                  =
            50;

    public static final String                     RPC_CALLBACK_MAX_QUEUE_SIZE                                   =
            "lindorm.rpc.callback.maxqueuesize";
    public static final int                        RPC_CALLBACK_MAX_QUEUE_SIZE_DEFAULT                           =
            500;

    public static final String                     RPC_SHARED_THREADPOOL_ENABLED                                 =
            "lindorm.rpc.sharedthreadpool.enabled";
    public static final boolean                    RPC_SHARED_THREADPOOL_ENABLED_DEFAULT                         =
            true;

    public static final String                     RPC_SHARED_THREADPOOL_NUM                                     =
            "lindorm.rpc.sharedthreadpool.num";
    /**
     * Zero by default; what a zero thread count means is decided where the key is read.
     */
    public static final int                        RPC_SHARED_THREADPOOL_NUM_DEFAULT                             =
            0;

    public static final String                     RPC_CONNECT_TIMEOUT                                           =
            "lindorm.rpc.connect.timeout";
    /**
     * Connecting may take up to 3000, a twentieth of the 60000 RPC timeout.
     */
    public static final int                        RPC_CONNECT_TIMEOUT_DEFAULT                                   =
            3000;

    public static final String                     RPC_WRITEBUFFER_WATERMARK_HIGH                                =
            "lindorm.rpc.writebuffer.watermark.high";
    /**
     * 4194304 = 4 * 1024 * 1024. The low mark below is exactly half of it, so change the two
     * together to keep low beneath high.
     */
    public static final int                        RPC_WRITEBUFFER_WATERMARK_HIGH_DEFAULT                        =
            4194304;                                                                                               //4M

    public static final String                     RPC_WRITEBUFFER_WATERMARK_LOW                                 =
            "lindorm.rpc.writebuffer.watermark.low";
    /**
     * 2097152 * 2 = 4194304, the high mark.
     */
    public static final int                        RPC_WRITEBUFFER_WATERMARK_LOW_DEFAULT                         =
            2097152;                                                                                               //2M

    public static final String                     LINDORM_META_CACHE_EVICT_RATE                                 =
            "lindorm.meta.cache.evict.rate";
    /**
     * The int literal 1000 is widened to the double 1000.0.
     */
    public static final double                     LINDORM_META_CACHE_EVICT_RATE_DEFAULT                         =
            1000;

    /**
     * chunk size
     */
    public static final String                     RPC_MAX_CHUNK_SIZE                                            =
            "lindorm.rpc.maxChunkSize";
    /**
     * 512 * 1024 = 524288, half of RPC_COMMAND_RESULT_THRESHOLD_DEFAULT.
     */
    public static final int                        RPC_MAX_CHUNK_SIZE_DEFAULT                                    =
            512 * 1024;

    /**
     * Lindorm load limit
     */
    public static final String                     RPC_REQUEST_INFLIGHT_LIMIT                                    =
            "lindorm.rpc.request.inflight.limit";
    /**
     * The general, write and read in-flight limits all default to zero; what zero means is decided
     * where they are read.
     */
    public static final int                        RPC_REQUEST_INFLIGHT_LIMIT_DEFAULT                            =
            0;

    public static final String                     RPC_WRITE_REQUEST_INFLIGHT_LIMIT                              =
            "lindorm.write.rpc.request.inflight.limit";
    /**
     * The key puts write before rpc (lindorm.write.rpc...), unlike the general key, so match on
     * the exact string.
     */
    public static final int                        RPC_WRITE_REQUEST_INFLIGHT_LIMIT_DEFAULT                      =
            0;

    public static final String                     RPC_READ_REQUEST_INFLIGHT_LIMIT                               =
            "lindorm.read.rpc.request.inflight.limit";
    /**
     * Same layout as the write key, with read before rpc.
     */
    public static final int                        RPC_READ_REQUEST_INFLIGHT_LIMIT_DEFAULT                       =
            0;

    public static final String                     RPC_REQUEST_CONNECTION_BLOCK_TIME                             =
            "lindorm.rpc.connection.block.time";

    /**
     * 5000 is five seconds if read as milliseconds.
     */
    public static final int                        RPC_REQUEST_CONNECTION_BLOCK_TIME_DEFAULT                     =
            5000;

    public static final String                     RPC_REQUEST_PENDING_LIMIT                                     =
            "lindorm.rpc.request.pending.limit";
    /**
     * At most 16 pending requests by default, per the key name.
     */
    public static final int                        RPC_REQUEST_PENDING_LIMIT_DEFAULT                             =
            16;

    public static final String                     RPC_THROTTLE_PAUSE_TIME                                       =
            "lindorm.rpc.throttle.pause.time";
    public static final long                       RPC_THROTTLE_PAUSE_TIME_DEFAULT                               =
            10L;

    public static final String                     RPC_THROTTLE_TIMEOUT                                          =
            "lindorm.rpc.throttle.timeout";
    /**
     * With the 10L pause above, 200 / 10 = 20 pauses fit inside one throttle timeout.
     */
    public static final long                       RPC_THROTTLE_TIMEOUT_DEFAULT                                  =
            200L;

    /** Whether blocking when channel is too busy, default is true. */
    public static final String                     RPC_BLOCKING_WHEN_CHANNEL_BUSY                                =
            "lindorm.rpc.blocking.when.channelbusy";
    public static final boolean                    RPC_BLOCKING_WHEN_CHANNEL_BUSY_DEFAULT                        =
            true;

    /** 
     * Vm pause timeout, 
     * it maybe gc and occur stw(stop the world).
     * */
    public static final String                     RPC_MAX_VMPAUSE_TIMEOUT_DELAY                                 =
            "lindorm.rpc.max.vmpause.timeout.delay";

    /**
     * TimeUnit.SECONDS.toMillis(5) returns the long 5000, cast to int. Because it comes from a
     * method call, it is not a compile-time constant: other classes read it at run time instead of
     * copying it in.
     */
    public static final int                        RPC_MAX_VMPAUSE_TIMEOUT_DELAY_DEFAULT                         =
            (int) TimeUnit.SECONDS.toMillis(5);

    // pool
    public static final String                     RPC_CONNECTION_POOL_MIN_SIZE                                  =
            "lindorm.rpc.connection.pool.min.size";
    public static final int                        RPC_CONNECTION_POOL_MIN_SIZE_DEFAULT                          =
            1;

    public static final String                     RPC_CONNECTION_POOL_MAX_SIZE                                  =
            "lindorm.rpc.connection.pool.max.size";
    /**
     * Pools hold between 1 and 3 connections by default, so the minimum must stay at or below the
     * maximum.
     */
    public static final int                        RPC_CONNECTION_POOL_MAX_SIZE_DEFAULT                          =
            3;

    public static final String                     RPC_CONNECTION_POOL_BOUND_THRESHOLD                           =
            "lindorm.rpc.connection.pool.bound.threshold";
    /**
     * The bound threshold of 10 shares the connection.pool prefix with the min and max sizes.
     */
    public static final int                        RPC_CONNECTION_POOL_BOUND_THRESHOLD_DEFAULT                   =
            10;

    public static final String                     RPC_CONFIGUPDATER_COMMANDQUEUE_LIMIT                          =
            "lindorm.rpc.configupdater.commandqueue.limit";
    /**
     * The config updater's command queue is limited to 10 by default, and a config update is
     * retried up to 3 times.
     */
    public static final int                        RPC_CONFIGUPDATER_COMMANDQUEUE_LIMIT_DEFAULT                  =
            10;

    public static final String                     RPC_UPDATE_CONFIG_RETRY                                       =
            "lindorm.rpc.update.config.retry";
    public static final int                        RPC_UPDATE_CONFIG_RETRY_DEFAULT                               =
            3;

    public static final String                     RPC_SERIALIZER_CLASS                                          =
            "lindorm.rpc.serializer.class";

    /**
     * As a string, this class name is not checked at compile time, so a misspelling shows up only
     * when code tries to load it by name. It also names a different class from the Class default
     * just below.
     */
    public static final String                     RPC_SERIALIZER_CLASS_VALUE_DEFAULT                            =
     "com.alibaba.lindorm.server.client.WritableSerializer";
    
    /**
     * A class literal, so the compiler checks it and initializing this class needs
     * LindormObjectSerializer and Serializer present.
     */
    public static final Class<? extends Serializer> RPC_SERIALIZER_CLASS_DEFAULT                                             =
            LindormObjectSerializer.class;

    //compress when body size over 4K
    public static final String                     LINDORM_RPC_COMPRESS_THRESHOLD                                =
            "lindorm.rpc.compress.threshold";

    public static final int                        LINDORM_RPC_COMPRESS_THRESHOLD_DEFAULT                        =
            4096;

    public static final String                     LINDORM_RPC_INVOCATAION_VERSION                               =
            "lindorm.invocation.rpc.version";

    /**
     * The int literal 1 fits in a byte, so it is assigned without a cast.
     */
    public static final byte                       LINDORM_RPC_INVOCATAION_VERSION_DEFAULT                       =
            1;

    public static final String                     LINDORM_PING_DELAY_MEASURER_IMPL                              =
            "lindorm.ping.delay.measurer.impl";

    /**
     * The fully qualified name of the same class that LINDORM_PING_MEASURER_CLASS_DEFAULT refers
     * to; renaming the class updates the literal but not this string.
     */
    public static final String                     LINDORM_PING_DELAY_MEASURER_IMPL_DEFAULT                      =
            "com.alibaba.lindorm.client.core.ipc.locator.PingDelayMeasurer";
    
    public static final Class<? extends PingDelayMeasurer>       LINDORM_PING_MEASURER_CLASS_DEFAULT                      =
            PingDelayMeasurer.class;

    /**
     * Ten times MAX_PARAMETER_LENGTH below.
     */
    public static final int                        MAX_TOSTRING_LENGTH                                           =
            10000;

    //for request id toString
    public static final int                        MAX_PARAMETER_LENGTH                                          =
            1000;

    public static final String                     LINDOM_RPC_ONLY_USE_SEEDSERVER                                =
            "lindorm.rpc.only.use.seedserver";

    /**
     * Off by default, so not only seed servers are used unless the key is set.
     */
    public static final boolean                    LINDOM_RPC_ONLY_USE_SEEDSERVER_DEFAULT                        =
            false;

    /**
     * The field name spells CONSITENTCY while the key string spells consistency, so search by the
     * string to find configuration uses.
     */
    public static final String                     CLIENT_RPC_SKIP_CONSITENTCY_CHECK                             =
            "lindorm.client.rpc.skip.consistency.check";

    public static final boolean                    DEFAULT_CLIENT_RPC_SKIP_CONSITENTCY_CHECK                     =
            false;

    // 30022
    public static final String                     LINDOM_RPC_SERVERLESS_PORT                                    =
            "lindorm.rpc.serverless.port";

    public static final int                        DEFAULT_LINDOM_RPC_SERVERLESS_PORT                            =
            30022;

    /**
     * Minus one is not a real duration, so it can mark "no glitch timeout" apart from any timeout
     * value.
     */
    public final static int                        NOGLITCHTIMEOUT                                               =
            -1;

    public static final String                     IS_CLIENT_FROM_SQL                                            =
            "lindorm.is.sql";
    /**
     * A String "false" rather than a boolean, so readers must parse it; Boolean.parseBoolean
     * ignores case and returns false for anything other than "true".
     */
    public static final String                     DEFAULT_IS_CLIENT_FROM_SQL                                    =
            "false";

    /**
     * Fixed text, "SQL-CORE-", that begins a version string.
     */
    public static final String                     SQL_CLIENT_VERSION_PREFIX                                     =
            "SQL-CORE-";

    public static final String                     LINDORM_CLIENT_INIT_CAUSEBY                                   =
            "lindorm.client.init.causeby";

    /**
     * A boxed Boolean; autoboxing stores Boolean.FALSE, and unlike the primitive defaults it is
     * not a compile-time constant.
     */
    public static final Boolean                    LINDORM_CLIENT_INIT_CAUSEBY_DEFAULT                           =
            false;

    public static final String                     SERVICE_PROVIDER_IMPL                                         =
            "lindorm.service.provider.impl";

    /**
     * The fully qualified name of a class as a string, so nothing checks at compile time that the
     * class exists.
     */
    public static final String                     SERVICE_PROVIDER_IMPL_DEFAULT                                 =
            "com.alibaba.lindorm.client.DefaultServiceProviderImpl";

    //search
    public static final String                     LINDORM_SEARCH_SOCKET_TIMEOUT                                 =
            "lindorm.search.socket.timeout";
    /**
     * 60000 is one minute if read as milliseconds, like the other socket and RPC timeouts.
     */
    public static final int                        DEFAULT_LINDORM_SEARCH_SOCKET_TIMEOUT                         =
            60000;

    /**
     * Just "tags", without the dotted lindorm prefix that the configuration keys above carry.
     */
    public static final String TAGS = "tags";
}
