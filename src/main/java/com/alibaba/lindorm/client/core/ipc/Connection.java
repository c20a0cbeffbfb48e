/*
 * Manages one client connection as a Netty inbound decoder: it frames outgoing calls, tracks them
 * until their responses arrive, and hands each decoded result or remote error to the waiting
 * request's callback. When the channel becomes active, sendConnectionHeader writes the fixed
 * header and a getProtocolVersion call, and only when that call succeeds does becomeReady publish
 * the channel and drain requests queued meanwhile. Until then sendRequest queues requests under
 * the object's monitor. The same monitor is used by the throttle wait and notify pair. Every path
 * that ends the connection runs cleanup once, which marks it dead and fails all queued and
 * in-flight requests with a ConnectionResetException.
 */
package com.alibaba.lindorm.client.core.ipc;

import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;
import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.core.auth.AuthenticationPassport;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.core.utils.Version;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.ConnectionResetException;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.LDRemoteException;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.codec.ReplayingDecoder;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the reply from server with Netty's ReplayingDecoder.
 */
public class Connection extends ReplayingDecoder<Void> {
    private static final Log         LOG        = LogFactory.getLog(Connection.class.getName());

    /**
     * Written first by getConnectionHeader, ahead of the length-prefixed ConnectionHeader body.
     */
    public final static byte[]       HEADER     = {0x68, 0x72, 0x70, 0x63, 0x06};                    // "hrpc" + version

    /**
     * deserialize subtracts this from the response's length field to get the payload size; for
     * example a length field of 113 leaves 100 payload bytes to stream.
     */
    public static int                RESPHEADERLENGTH = 13;

    /**
     * Null until becomeReady publishes it after the protocol version reply, and reset to null by
     * cleanup; sendRequest's choice between writing and queueing depends on it.
     */
    private volatile Channel         chan;
    // currentRpcID is a sequence id incremented atomically on every
    // native lindorm client rpc call just before it is sent. Starting
    // value needs to be -1 so the first rpc id is zero.
    final AtomicInteger              requestID   = new AtomicInteger(-1);
    // ID yang diberikan client pada saat proses awal koneksi
    private RpcClient.ConnectionId         myConnectionId;

    /**
     * Kept by exceptionCaught and the protocol version callback so cleanup can attach it as the
     * cause when the connect future has no failure.
     */
    private Throwable                lastException     = null;
    /**
     * Set only inside cleanup's synchronized block; once true, sendRequest fails new requests
     * instead of queueing them.
     */
    private volatile boolean         dead                       = false;

    // rpcInFight is a map of outstanding request IDs to their context.
    private final ConcurrentHashMap<Integer, Request> requestInFlight    = new ConcurrentHashMap<>();
    /**
     * Count only requests that report isRead or isWrite; serialize increments them, and removeRpc
     * or failRequests decrements them once per map entry actually removed.
     */
    private volatile int inFlightWriteRequest = 0;
    private volatile int inFlightReadRequest = 0;
    /**
     * Field updaters give atomic increments on the plain volatile ints without an AtomicInteger
     * object for each connection.
     */
    private static final AtomicIntegerFieldUpdater<Connection> IN_FLIGHT_WRITE_UPDATER =
            AtomicIntegerFieldUpdater.newUpdater(Connection.class, "inFlightWriteRequest");
    private static final AtomicIntegerFieldUpdater<Connection> IN_FLIGHT_READ_UPDATER =
            AtomicIntegerFieldUpdater.newUpdater(Connection.class, "inFlightReadRequest");
    /**
     * Starts at 0, so until the first response arrives isBlocked always goes on to compare the
     * in-flight counts.
     */
    private final AtomicLong lastCallBackTime = new AtomicLong(0);
    /**
     * Guarded by this object's monitor; sendPendingRequests and cleanup swap in a fresh list
     * rather than clearing it, so the old list can be walked outside the lock.
     */
    private ArrayList<Request>       requestPending         = new ArrayList<>();
    private RpcClient           rpcClient;
    /**
     * Raised by sendRequest when the pending queue outgrows its limit and lowered by
     * sendPendingRequests; while raised, isWritable returns false.
     */
    private volatile boolean         pendingLimitReached        = false;
    /**
     * cleanup waits on this future, takes its failure as the reset cause and closes its channel.
     */
    private volatile ChannelFuture   connectFuture;
    /**
     * One shared LZ4 factory; deserialize obtains a fast decompressor from it for each compressed
     * response.
     */
    private static final LZ4Factory  factory = LZ4Factory.fastestJavaInstance();

    public void setConnectFuture(ChannelFuture future) {
        this.connectFuture = future;
    }

    /**
     * Blocks the caller on this object's monitor for at most timeout ms, or less if
     * channelWritabilityChanged, removeRpc or sendPendingRequests calls notifyWaiting first.
     */
    void waitOnThrottle(long timeout) throws InterruptedException {
        // The guard matters because Object.wait(0) would wait with no time limit; zero or negative
        // timeouts return at once.
        if (timeout > 0) {
            synchronized(this) {
                this.wait(timeout);
            }
        }
    }

    private void notifyWaiting() {
        synchronized (this) {
            this.notifyAll();
        }
    }

    // event loop group to handle channel close event.
    private EventLoopGroup eventLoopGroup = null;

    /**
     * Taken in the constructor; channelActive uses it to log a connect that took over one second.
     */
    private long connectionStartTs;

    public String getHostAndPort() {
        return myConnectionId.getAddress().getHostAndPort();
    }

    public RpcClient.ConnectionId getMyConnectionId() {
        return myConnectionId;
    }

    public Connection(RpcClient rpcClient,
                      RpcClient.ConnectionId myConnectionId, EventLoopGroup group) {
        this.rpcClient = rpcClient;
        this.myConnectionId = myConnectionId;
        this.eventLoopGroup = group;
        this.connectionStartTs = System.currentTimeMillis();
    }

    public RpcClient getRpcClient() {
        return rpcClient;
    }

    /**
     * 连接是否可写
     * @return 是否可写
     */
    public boolean isWritable() {
        // A limit of zero or less turns the check off; with a limit of 100, the connection turns
        // unwritable once 101 requests are in flight.
        if (rpcClient.requestInFlightLimit > 0 && requestInFlight.size() > rpcClient.requestInFlightLimit) {
            return false;
        }

        if (pendingLimitReached) {
            return false;
        }
        // With no channel yet, only the two limits above decide, so a connection that is still
        // connecting can report writable.
        if (chan != null && !chan.isWritable()) {
            return false;
        }
        return true;
    }

    /**
     * 请求的连接是否被阻塞
     * @param context 上下文
     * @return 连接是否被阻塞
     */
    public boolean isBlocked(OperationContext context) {
        // A connection counts as blocked only if no response has arrived for longer than
        // connectionBlockTime; with a block time of 1000 ms and the last callback 500 ms ago it
        // returns false whatever the counts are.
        if (context == null) {
            return false;
        }
        if (System.currentTimeMillis() - lastCallBackTime.get() <= rpcClient.connectionBlockTime) {
            return false;
        }

        // Reads are compared with the read limit and writes with the write limit; any other
        // operation type is never blocked.
        OperationContext.OperationType type = context.getOperationType();
        if (OperationContext.isUserReadOperation(type)) {
            return rpcClient.readRequestInFlightLimit > 0 && inFlightReadRequest > rpcClient.readRequestInFlightLimit;
        } else if (OperationContext.isUserWriteOperation(type)) {
            return rpcClient.writeRequestInFlightLimit > 0 && inFlightWriteRequest > rpcClient.writeRequestInFlightLimit;
        } else {
            return false;
        }
    }

    /**
     * 通道的写缓冲是否已不可用
     * @return 是否不可写
     */
    public boolean isWriteDisabled() {
        // Without a channel this returns false; with one, it reports whether Netty's outbound
        // buffer for that channel is missing.
        return chan != null && chan.unsafe().outboundBuffer() == null;
    }

    /*
     * Checks that nBytes can be read without moving the reader index;
     * ReplayingDecoder replays the decode when they are not available yet.
     */
    private static void ensureReadable(ByteBuf buf, int nBytes) {
        buf.markReaderIndex();
        buf.skipBytes(nBytes);
        buf.resetReaderIndex();
    }

    /**
     * @param in
     *            the buffer providing the RPC response
     * @param request
     *            the request of this response
     * @throws IOException
     *             if reading the exception fails
     */
    IOException deserializeException(DataInput in, Request request) throws IOException {
        // The remote error arrives as two strings, the exception type and then its message, and is
        // wrapped together with this connection's host and port.
        String type = WritableUtils.readString(in);
        String msg = WritableUtils.readString(in);
        LDRemoteException exception = new LDRemoteException(type, msg, getHostAndPort());
        // Whether the wrapper is returned as is or unwrapped depends only on how the connection's
        // protocol class relates to LindormClientProtocol.
        if (myConnectionId.getProtocol().isAssignableFrom(LindormClientProtocol.class)) {
            return exception;
        }  else {
            return exception.unwrapRemoteException();
        }
    }

    /**
     * Reads the RPC response.
     */
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // ReplayingDecoder may run this several times for one frame, resetting the reader index
        // each time bytes run short, so nothing before ensureReadable in deserialize may have side
        // effects.
        final ByteBuf buf = in;
        final int id = buf.readInt();
        final Request request = requestInFlight.get(id);
        // The body is deserialized even when no request matches the id, so the frame's bytes are
        // consumed and the next response starts at the right offset.
        final Object result = deserialize(in, request);
        if (request == null) { // it's ok if the call timed out.
          // Call may be null because it may have timedout and been removed
          // on call timeout. If so, we've consumed the response. Return.
          if (LOG.isDebugEnabled()) {
            LOG.debug("Skipped timed out RPC ID " + id +
              " with an response on client " + this);
          }
        } else {
            assert request.getId() == id;
            // The compare-and-set only moves the time forward; if another thread updated it first,
            // that newer value is kept and this update is dropped.
            long lastTs = lastCallBackTime.get();
            long now = System.currentTimeMillis();
            if (now > lastTs) {
                lastCallBackTime.compareAndSet(lastTs, now);
            }
            // Removal comes before the callback, so the in-flight counts and throttle waiters are
            // updated before any user code runs.
            removeRpc(request);
            request.callback(result);
        }
    }

    /**
     * The optional parameters are always read, even with no request, to keep the stream aligned; a
     * server timestamp is stored only if it is above zero, and an execution time only if it is
     * zero or more.
     */
    private void readOptionalParam(Request request, DataInput in) throws IOException {
        RpcOptionalParams options = new RpcOptionalParams();
        options.readFrom(in);

        if (request != null) {
            Long receiveTs = options.getServerReceiveTimestamp();

            if (receiveTs != null && receiveTs > 0) {
                request.setServerReceiveTimestamp(receiveTs.longValue());
            }

            Integer executionTime = options.getServerExceutionTime();
            if (executionTime != null && executionTime.intValue() >= 0) {
                request.setServerExecutionTime(executionTime.intValue());
            }
        }
    }

    /**
     * Records the cause and closes the channel; the resulting unregistration runs cleanup, which
     * fails every outstanding request with this cause attached.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
            throws Exception {
        this.lastException = cause;

        if (cause instanceof RejectedExecutionException) {
            LOG.warn("RPC rejected by the executor, ignore this if we're " +
                    "shutting down" + this, cause);
        } else  {
            LOG.error("Receive exception from downstream on " + this, cause);
        }

        close("exception caught " + StringUtils.stringifyException(cause));
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        // cleanup is guarded by isCleaned, so running it here as well as from close does no harm.
        cleanup();

        super.channelUnregistered(ctx);
    }

    /**
     * Sends the connection header once the channel is active.
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        Channel chan = ctx.channel();
        if (System.currentTimeMillis() - connectionStartTs > 1000 && LOG.isInfoEnabled()) {
            LOG.info("Spend too long " + (System.currentTimeMillis() - connectionStartTs) +
                " ms for the connection to become active " + myConnectionId.getAddress());
        }

        // The header and version call go straight to the channel, because chan is still null and
        // sendRequest would only queue them.
        sendConnectionHeader(chan);

        super.channelActive(ctx);
    }

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx)
            throws Exception {
        // Waiters in waitOnThrottle are woken only when the channel becomes writable again, not
        // when it stops being writable.
        if (ctx.channel().isWritable()) {
            notifyWaiting();
        }

        super.channelWritabilityChanged(ctx);
    }

    /**
     * Do something with the rpc response. Will update the request as part of
     * deserialize. Caller should take care to callback on the request if rpc is
     * successful/unsuccessful.
     */
    private Object deserialize(ByteBuf buf, Request request) throws IOException {
        // A response without the length flag is rejected, since the body size could not be known
        // and the stream could not be resynchronised.
        byte flag = (byte)buf.readByte();

        boolean isError = ResponseFlag.isError(flag);

        int length = 0;
        if (ResponseFlag.isLength(flag)) {
            //Needed to validate response state
            length = buf.readInt() - RESPHEADERLENGTH;

            // An unknown state is fatal: the IOException reaches exceptionCaught and the
            // connection is closed.
            int state = buf.readInt();

            if (!Status.isValidState(state)) {
                throw new IOException("Got invalid state "+state+", expected "+Arrays.asList(Status.values()) + ". Close connection as inputstream becomes incomplete");
            }
        } else {
            throw new IOException("No length info found when processing" + (request==null? "null ": request) + "flag" + flag);
        }


        //Stream the rest of the buffer as is instead of copying it into a new buffer
        ensureReadable(buf, length);
        // The stream is bounded to length bytes and advances buf's reader index as it reads, which
        // lets the check at the end measure what was consumed.
        ByteBufInputStream in = new ByteBufInputStream(buf, length);
        int position = buf.readerIndex();
        Object ret;

        if(isError) {
            IOException exception = deserializeException(in, request);
            readOptionalParam(request, in);
            ret = exception;
        } else {
            //Read the actual rpc response
            if(ResponseFlag.isCompress(flag)){
                // A compressed body begins with the uncompressed size and then the compressed
                // size, each an int, followed by the compressed bytes.
                int uncompressedSize = in.readInt();
                int compressedSize = in.readInt();
                // Negative sizes, or a compressed size larger than what remains of the payload,
                // are refused before any array is allocated.
                if (uncompressedSize < 0 || compressedSize < 0 || compressedSize > in.available()) {
                    throw new IOException("Invalid compressed response, compressed size:" + compressedSize
                        + ", uncompressed size:" + uncompressedSize + ", available:" + in.available());
                }

                byte[] compressedBuffer = new byte[compressedSize];
                in.read(compressedBuffer, 0, compressedSize);
                LZ4FastDecompressor decompressor = factory.fastDecompressor();
                // The fast decompressor needs the exact uncompressed size, which is why the server
                // sends it ahead of the block.
                byte[] uncompressedBuffer = decompressor.decompress(compressedBuffer, uncompressedSize);
                ByteArrayInputStream bais = new ByteArrayInputStream(uncompressedBuffer);
                DataInputStream dis = new DataInputStream(bais);
                // Only the result is read from the decompressed copy; the optional parameters
                // after it are read from the raw stream, where they follow the compressed block.
                ret = rpcClient.getSerializer().deserialize(dis);
            }else {
                ret = rpcClient.getSerializer().deserialize(in);
            }

            // read optional params after retrieve returned value from serializer
            readOptionalParam(request, in);
        }

        //Check if the whole serialized payload is consumed
        int readLength=buf.readerIndex()-position;
        // Any bytes the serializer leaves unread, or reads beyond the payload, fail the response,
        // and the decoder error then closes the connection.
        if(readLength!=length) {
            throw new IOException("deserialize size:" + readLength+ " small than response length:"+ length);
        }
        return ret;
    }

    /**
     * Holds the per-call timing parts; toString leaves out any transfer or execution time that is
     * negative, so (7, 3, -1, 5, -1) prints as {id=7,wait_send_ms=3,server_execution_ms=5}.
     */
    public static class RPCProfiling {
        private int id;
        private volatile long waitSendTime;
        private volatile long transferRequestTime;
        private volatile long serverExecutionTime;
        private volatile long transferResponseTime;

        public RPCProfiling(int id, long waitSendTime,
                            long transferRequestTime,
                            long serverExecutionTime,
                            long transferResponseTime) {
            this.id = id;
            this.waitSendTime = waitSendTime;
            this.transferRequestTime = transferRequestTime;
            this.serverExecutionTime = serverExecutionTime;
            this.transferResponseTime = transferResponseTime;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(128);

            sb.append("{id=" + id);
            sb.append(",wait_send_ms=" + waitSendTime);

            if (transferRequestTime >= 0) {
                sb.append(",transfer_request_ms=" + transferRequestTime);
            }

            if (serverExecutionTime >= 0) {
                sb.append(",server_execution_ms=" + serverExecutionTime);
            }

            if (transferResponseTime >= 0) {
                sb.append(",transfer_response_ms=" + transferResponseTime);
            }

            sb.append("}");

            return sb.toString();
        }
    }


    /**
     * Assigns the next id and builds one frame: length, id, invocation, then optional parameters.
     * It registers the request in flight before returning the frame, so the response can be
     * matched. On any failure it invokes the request's callback with the error and returns null.
     */
    private ByteBuf serialize(Request request) {
        ByteBuf data = null;
        try {
            // 0) setup the rpc id
            request.setId(requestID.incrementAndGet());
            // 1) set up the invocation block
            // 2). put together the rpc header
            // 3). write out the whole item as one buffer (avoid more io ops)

            Invocation invocation = request.getInvocation();

            ByteBufOutputStream d = new ByteBufOutputStream(Unpooled.compositeBuffer(4096));
            // The length cannot be known until everything is written, so the first four bytes are
            // patched afterwards.
            d.writeInt(0xdeadbeef); // placeholder for the length

            d.writeInt(request.getId());
            invocation.writeTo(d);

            // update the start send time after we set invocation
            request.setClientSendTime(System.currentTimeMillis());

            // The client send time is set before the optional parameters are written, so it is
            // part of what is sent.
            request.getOptionalParams().writeTo(d);
            data = d.buffer();

            // The length leaves out its own four bytes; a frame of 60 readable bytes gets 56
            // written at offset 0.
            int dataLength = data.readableBytes() - 4;
            data.setInt(0, dataLength);

            // The entry goes in before the frame is written, so a quick reply can never arrive
            // ahead of its map entry.
            Request oldRequest = requestInFlight.put(request.getId(), request);
            if (request.isRead()) {
                IN_FLIGHT_READ_UPDATER.incrementAndGet(this);
            } else if(request.isWrite()) {
                IN_FLIGHT_WRITE_UPDATER.incrementAndGet(this);
            }
            // A previous entry under the same id, possible once the counter wraps past
            // Integer.MAX_VALUE while an old call is still open, is failed without retry, and its
            // count is released.
            if (oldRequest != null) {
                String error="There was already an request in flight with requestID=" + requestID
                        + ": " + oldRequest + ".  This happened when sending out: " + request;                
                LOG.error(error + "connection: " + this);
                oldRequest.callback(new DoNotRetryIOException(error));
                if (oldRequest.isRead()) {
                    IN_FLIGHT_READ_UPDATER.decrementAndGet(this);
                } else if (oldRequest.isWrite()) {
                    IN_FLIGHT_WRITE_UPDATER.decrementAndGet(this);
                }
            }
        } catch (Throwable ie) {
            LOG.error("Uncaught exception while serializing : " + request + " connection=" + this, ie);
            // NOT retry
            request.callback(ie);
            return null;
        }

        return data;
    }

    /**
     * @param toRemoveRequest the request to remove
     * @return the request removed from the in-flight map, or null if none was there.
     */
    Request removeRpc(Request toRemoveRequest) {
        // Counters and waiters are touched only when an entry was actually removed, so calling
        // this twice for the same request, for example from a timeout and from decode, changes
        // nothing the second time.
        int id = toRemoveRequest.getId();
        Request alreadyRemovedRequest = requestInFlight.remove(id);
        if (alreadyRemovedRequest != null) {
            notifyWaiting();
            if (alreadyRemovedRequest.isRead()) {
                IN_FLIGHT_READ_UPDATER.decrementAndGet(this);
            } else if (alreadyRemovedRequest.isWrite()) {
                IN_FLIGHT_WRITE_UPDATER.decrementAndGet(this);
            }
        }
        // When the id maps to a different request, that request is the one removed, and it is
        // failed with a non-retryable error; the caller still receives the removed entry.
        if (alreadyRemovedRequest != toRemoveRequest && alreadyRemovedRequest != null) {
            LOG.warn("Removed the wrong RPC " + alreadyRemovedRequest +
                    " when we meant to remove " + toRemoveRequest + this);
            alreadyRemovedRequest.callback(new DoNotRetryIOException("Removed the wrong RPC from connection " + this));
        }
        return alreadyRemovedRequest;
    }

    public void sendRequest(final Request request) {
        // Fast path for a ready connection: serialize and write straight to the channel.
        if (chan != null) {
            ByteBuf serialized = serialize(request);
            if (serialized == null) {
                removeRpc(request);
                return;
            }
            // chan is read again because cleanup may have cleared it after the first check; then
            // the request is failed only if this thread removes it, so a timeout that got there
            // first is not called back twice.
            if (chan != null) {
                chan.writeAndFlush(serialized);
            } else {
                Request removedRequest = removeRpc(request);
                if (removedRequest != null) {
                    request.callback(new ConnectionResetException(myConnectionId.getAddress(), this + "is closed"));
                }
            }
            return;
        }
        boolean tryagain = false;
        // This check and the queueing share cleanup's lock, so a request is either queued before
        // cleanup swaps the list and then failed by it, or it sees dead afterwards.
        synchronized (this) {
            if (chan != null) {
                tryagain = true;
            } else if (!dead) {
                requestPending.add(request);
                // With a pending limit of 100, the 101st queued request raises the flag, and
                // isWritable stays false until the queue is drained.
                if (rpcClient.requestPendingLimit > 0
                        && requestPending.size() > rpcClient.requestPendingLimit) {
                    pendingLimitReached = true;
                }
                return;
            }
        }
        if (dead) {
            request.callback(new ConnectionResetException(myConnectionId.getAddress(), this + "is closed"));
        } else {
            // The channel was published between the unlocked check and the lock; calling again now
            // takes the fast path.
            if (tryagain) {
                // try again
                sendRequest(request);
            } else {
                LOG.error("Impossible state for " + this);
            }
        }
    }

    /**
     * @return Header to send on each IPC Invocation.
     */
    ByteBuf getConnectionHeader() throws IOException {
        // Layout is the HEADER bytes, a four-byte length, then the serialized ConnectionHeader
        // naming the protocol; a 20-byte body yields a 29-byte header.
        ByteBuf header = Unpooled.buffer();
        header.writeBytes(HEADER);
        ByteBufOutputStream out = new ByteBufOutputStream(Unpooled.buffer());
        ConnectionHeader connectionHeader = new ConnectionHeader(
            myConnectionId.getProtocol().getName());
        connectionHeader.writeTo(out);
        ByteBuf connectionHeaderBuf = out.buffer();

        int bufLen = connectionHeaderBuf.readableBytes();
        header.writeInt(bufLen);
        header.writeBytes(connectionHeaderBuf);
        return header;
    }

    public void sendConnectionHeader(final Channel channel) throws Exception {
        // Write out the connection header
        // which matches with the write ConnectionHeader writable's method
        LOG.debug("Send connection header for " + this);
        ByteBuf header = getConnectionHeader();

        channel.writeAndFlush(header);

        // The handshake call is getProtocolVersion with the protocol's class name and its static
        // VERSION field, read through reflection with a null target, so the field must be static.
        Method getProtocolVersion = LindormClientProtocol.class.getDeclaredMethod(
            "getProtocolVersion",
            new Class[]{String.class, long.class});
        Field version = myConnectionId.getProtocol().getDeclaredField("VERSION");
        Invocation invocation = new Invocation(LindormClientProtocol.class,
                getProtocolVersion, new Object[]{myConnectionId.getProtocol().getName(),
                version.get(null)}, this.rpcClient.getSerializer(), Integer.MAX_VALUE);
        // The handshake uses the lindorm.rpc.connect.timeout setting, 3000 ms when it is not set,
        // and its reply goes to ProtocolVersionCallBack rather than to a user callback.
        Request request = new Request(
                getRpcClient(),
                invocation,
                new ProtocolVersionCallBack(channel),
                rpcClient.getConf().getInt("lindorm.rpc.connect.timeout", 3000));
        // Credentials are attached only when both user name and password are set.
        if (myConnectionId.getUserName() != null && myConnectionId.getPassword() != null) {
            AuthenticationPassport authPassport = AuthenticationPassport.create(myConnectionId.getUserName(),
                    myConnectionId.getPassword());

            request.getOptionalParams().setAuthPassport(authPassport);
        }
        request.setWaitTime();
        request.getOptionalParams().setClientVersion(Version.getVersion());

        // The timeout is queued before writing, so a server that never answers still fails the
        // handshake through the callback's error path.
        request.enqueueTimeout(this, rpcClient.getRpcTimeoutTimer());
        // serialize also registers the handshake in flight, so decode routes its reply like any
        // other response.
        channel.writeAndFlush(serialize(request));
    }

    /**
     * Ends the handshake: success makes the connection ready, and an error is recorded and closes
     * the connection, which fails everything queued.
     */
    private final class ProtocolVersionCallBack extends AsyncCallback<Long> {
        private Channel channel;
        private long startTs;

        public ProtocolVersionCallBack(Channel channel) {
            this.channel = channel;
            this.startTs = System.currentTimeMillis();
        }

        @Override
        public void onComplete(Long result) {
            Connection.this.becomeReady(channel, startTs);
        }

        @Override
        public void onError(Throwable exception) {
            Connection.this.lastException = exception;
            Connection.this.close("protocol version callback caught " + StringUtils.stringifyException(exception));
        }

        @Override
        public boolean isRetrying() {
            // never retry this
            return false;
        }

        @Override
        public boolean shouldProcessResultInPool() {
            return false;
        }
    }

    void becomeReady(Channel chan, long startTs) {
        if (LOG.isInfoEnabled()) {
            LOG.info("Connection ready for" + this + " after " +
                (System.currentTimeMillis() - startTs) + " ms");
        }
        // The channel is published before the queue is drained, so drained requests and any new
        // callers take sendRequest's fast path instead of queueing again.
        this.chan = chan;
        sendPendingRequests();
    }

    private void sendPendingRequests() {
        ArrayList<Request> requests;
        // The list is swapped under the lock and sent outside it, because sendRequest may take the
        // same lock.
        synchronized (this) {
            requests = requestPending;
            requestPending = new ArrayList<Request>();
        }
        if (requests != null) {
            for (Request request : requests) {
                sendRequest(request);
            }
        }
        // The flag is cleared only after the drain, so callers checking isWritable are not let in
        // while the backlog is still being written.
        pendingLimitReached = false;
        notifyWaiting();
    }

    /**
     * Makes cleanup run once even though channelUnregistered and close can both reach it.
     */
    private AtomicBoolean isCleaned = new AtomicBoolean(false);

    public void cleanup() {
        if (!isCleaned.compareAndSet(false, true)) {
            LOG.warn("Clean up is already executed!" + this);
            return;
        }

        LOG.debug("Start to cleanup " + this);

        // Removing the connection from the client's cache first keeps new requests from being
        // routed to it while it is torn down.
        rpcClient.removeConnectionFromCache(this);
        final ConnectionResetException exception = new ConnectionResetException(
                myConnectionId.getAddress(),
                toString());
        // close the channel in case of future still on going
        if (connectFuture != null) {
            // This blocks the calling thread until the connect attempt has finished, whether it
            // succeeded or failed.
            connectFuture.awaitUninterruptibly();
            if (!connectFuture.isSuccess()) {
                exception.initCause(connectFuture.cause());
            }
            if (connectFuture.channel() != null) {
                connectFuture.channel().close();
            }
        }
        // without a connect failure, use the last exception as the cause
        if (exception.getCause() == null &&
                lastException != null) {
            // initCause may be called only once per throwable, so the last exception is used only
            // when the connect failure did not already set a cause.
            exception.initCause(lastException);
        }


        Collection<Request> requests = null;
        // dead and chan change under the same lock sendRequest uses, so no request can slip into
        // the old pending list after it is taken here.
        synchronized (this) {
            dead = true;
            chan = null;
            requests = requestPending;
            requestPending = new ArrayList<Request>();
        }

        // In-flight requests are failed before pending ones; failRequests removes entries from the
        // concurrent map while walking its values, which ConcurrentHashMap permits.
        failRequests(requestInFlight.values(), exception);

        if (requests != null) {
            failRequests(requests, exception);
        }

        if (eventLoopGroup != null) {
            try {
                // The shutdown runs on its own thread and this call waits for it to finish; any
                // error is only logged.
                Thread closeGroupThread = new EventLoopGroupShutdownThread(eventLoopGroup);
                closeGroupThread.start();
                closeGroupThread.join();

                eventLoopGroup = null;
            } catch (Throwable t) {
                LOG.error("Error happened when closing " + this, t);
            }
        }
    }

    private void failRequests(Collection<Request>  requests, ConnectionResetException exception) {
        for (Request request : requests) {
            int id = request.getId();
            // A request with id -1 has no entry in the in-flight map, so it is failed directly.
            if (id == -1) {
                request.callback(exception);
                continue;
            }

            // The callback runs only if this call removed the entry, so a response or timeout that
            // completed the request first is not failed a second time.
            Request rpcRequest = requestInFlight.remove(id);
            if (rpcRequest != null) {
                if (request.isRead()) {
                    IN_FLIGHT_READ_UPDATER.decrementAndGet(this);
                } else if (request.isWrite()) {
                    IN_FLIGHT_WRITE_UPDATER.decrementAndGet(this);
                }
                request.callback(exception);
            } else {
                LOG.error("connection=" + this + " is already removed for request=" + request);
            }
        }
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(" [Connection: " + this.hashCode());
        builder.append(", host=" + myConnectionId.getAddress().toString());
        builder.append(", chan=" + (chan == null ? "" : chan));
        builder.append(", isDead=" + dead);
        builder.append(", currentRpcId=" + requestID.get());
        builder.append(", requestPending=" + (requestPending == null ? 0 : requestPending.size()));
        builder.append(", rpcInFight=" + requestInFlight.size());
        builder.append("]");
        return builder.toString();
    }

    public String toSimpleString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[Connection: ").append(getHostAndPort()).append(" ]");

        return builder.toString();
    }

    public void close(String why) {
        LOG.info("close requested, " + this + ", because of " + why);
        Channel chancopy = chan;
        // Without a channel there is nothing to close, so cleanup runs directly; otherwise closing
        // the channel leads to channelUnregistered, which runs cleanup.
        if (chancopy == null) {
            cleanup();
        } else {
            chancopy.close();
        }
    }
}
