/*
 * Owns the transport that all calls share: a daemon timer for request timeouts, a fixed callback
 * pool, the configured Serializer, and a cache of Connections keyed by ConnectionId. getProxy
 * returns a dynamic proxy, and each protocol method call on it goes through call. call sizes the
 * timeout from the thread's OperationContext, gets or creates the connection, schedules the
 * timeout, sends the Request, and then blocks on a latch until Request.callback delivers a value
 * or an error. close closes every cached connection, stops the timer and shuts down the pool.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.utils.ReflectionUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.HashedWheelTimer;
import io.netty.util.Timer;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one {@link Connection} to each server and protocol, and turns calls on a protocol
 * interface into requests on them.
 */
public class RpcClient {

    /**
     * Package-private limits, read once from config; this class only stores them.
     */
    final int                      requestInFlightLimit;
    final int                      readRequestInFlightLimit;
    final int                      writeRequestInFlightLimit;
    final int                      requestPendingLimit;
    final long                     connectionBlockTime;

    private final LindormClientConfig                           conf;
    private final Serializer                                    serializer;
    private final HashedWheelTimer                              timer;
    private final ExecutorService                               callbackPool;
    /**
     * Holds at most one Connection per ConnectionId; getConnection fills it and
     * removeConnectionFromCache empties it.
     */
    private final ConcurrentHashMap<ConnectionId, Connection>   connections =
        new ConcurrentHashMap<ConnectionId, Connection>();
    private final int                                           rpcTimeout;

    public RpcClient(LindormClientConfig conf) {
        this.conf = conf;
        this.requestInFlightLimit = conf.getInt(LindormClientConstants.RPC_REQUEST_INFLIGHT_LIMIT,
            LindormClientConstants.RPC_REQUEST_INFLIGHT_LIMIT_DEFAULT);
        this.readRequestInFlightLimit = conf.getInt(LindormClientConstants.RPC_READ_REQUEST_INFLIGHT_LIMIT,
            LindormClientConstants.RPC_READ_REQUEST_INFLIGHT_LIMIT_DEFAULT);
        this.writeRequestInFlightLimit = conf.getInt(LindormClientConstants.RPC_WRITE_REQUEST_INFLIGHT_LIMIT,
            LindormClientConstants.RPC_WRITE_REQUEST_INFLIGHT_LIMIT_DEFAULT);
        this.requestPendingLimit = conf.getInt(LindormClientConstants.RPC_REQUEST_PENDING_LIMIT,
            LindormClientConstants.RPC_REQUEST_PENDING_LIMIT_DEFAULT);
        this.connectionBlockTime = conf.getInt(LindormClientConstants.RPC_REQUEST_CONNECTION_BLOCK_TIME,
            LindormClientConstants.RPC_REQUEST_CONNECTION_BLOCK_TIME_DEFAULT);
        this.rpcTimeout = conf.getInt(LindormClientConstants.RPC_TIMEOUT, LindormClientConstants.RPC_TIMEOUT_DEFAULT);
        this.serializer = (Serializer) ReflectionUtils.newInstance(conf.getClass(
            LindormClientConstants.RPC_SERIALIZER_CLASS, LindormClientConstants.RPC_SERIALIZER_CLASS_VALUE_DEFAULT,
            LindormClientConstants.RPC_SERIALIZER_CLASS_DEFAULT));
        // The timer runs on a daemon thread with a tick in milliseconds, so timeouts fire with up
        // to about one tick of delay.
        this.timer = new HashedWheelTimer(new DefaultThreadFactory("lindorm-rpc-timer", true),
            conf.getInt(LindormClientConstants.RPC_TIMER_TICK, LindormClientConstants.RPC_TIMER_TICK_DEFAULT),
            TimeUnit.MILLISECONDS);
        // Daemon threads, so a client that is never closed does not keep the JVM alive.
        this.callbackPool = Executors.newFixedThreadPool(conf.getInt(LindormClientConstants.RPC_CALLBACK_THREADS,
            LindormClientConstants.RPC_CALLBACK_THREADS_DEFAULT), new DefaultThreadFactory("lindorm-rpc-callback", true));
    }

    public LindormClientConfig getConf() {
        return conf;
    }

    public Timer getRpcTimeoutTimer() {
        return timer;
    }

    public Serializer getSerializer() {
        return serializer;
    }

    ExecutorService getCallbackPool() {
        return callbackPool;
    }

    public void removeConnectionFromCache(Connection connection) {
        // The two-argument remove drops the entry only if it still maps to this very connection. A
        // closing old connection therefore cannot evict a newer one for the same id.
        connections.remove(connection.getMyConnectionId(), connection);
    }

    /**
     * The open connection for the id, or a new one that connects in the background; requests sent
     * meanwhile wait until it is ready.
     */
    public Connection getConnection(ConnectionId id) {
        // Lock-free fast path. The check is repeated under the lock so that two threads racing on
        // a new id create only one connection.
        Connection connection = connections.get(id);
        if (connection != null) {
            return connection;
        }
        synchronized (connections) {
            connection = connections.get(id);
            if (connection == null) {
                connection = connect(id);
                connections.put(id, connection);
            }
        }
        return connection;
    }

    private Connection connect(ConnectionId id) {
        // Each connection gets its own single-threaded event loop group, named after the server's
        // host and port.
        EventLoopGroup group = new NioEventLoopGroup(1, new DefaultThreadFactory("lindorm-rpc-"
                                                                                 + id.getAddress().getHostAndPort(), true));
        final Connection connection = new Connection(this, id, group);
        Bootstrap bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
            .option(ChannelOption.TCP_NODELAY, conf.getBoolean("lindorm.rpc.tcpnodelay", true))
            .option(ChannelOption.SO_KEEPALIVE, conf.getBoolean("lindorm.rpc.tcpkeepalive", true))
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, conf.getInt(LindormClientConstants.RPC_CONNECT_TIMEOUT,
                LindormClientConstants.RPC_CONNECT_TIMEOUT_DEFAULT))
            .handler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) {
                    // The Connection itself is the only pipeline handler.
                    ch.pipeline().addLast(connection);
                }
            });
        ChannelFuture future = bootstrap.connect(id.getAddress().toSocketAddress());
        // The future is handed to the connection before the failure listener is added.
        connection.setConnectFuture(future);
        future.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture f) {
                if (!f.isSuccess()) {
                    connection.close("connect failed: " + f.cause());
                }
            }
        });
        return connection;
    }

    /**
     * A proxy of the protocol whose methods call the server at the address and wait for the
     * answer. The time to wait is the RPC timeout, cut to what is left of the current operation.
     */
    @SuppressWarnings("unchecked")
    public <T> T getProxy(final Class<T> protocol, LDServerAddress address, String userName, String password) {
        final ConnectionId id = new ConnectionId(address, protocol, userName, password);
        return (T) Proxy.newProxyInstance(protocol.getClassLoader(), new Class<?>[] { protocol },
            new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // Object methods such as toString, equals and hashCode run on the
                    // ConnectionId, so the proxy prints as the id.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(id, args);
                    }
                    return call(id, method, args);
                }
            });
    }

    private Object call(ConnectionId id, Method method, Object[] args) throws Throwable {
        OperationContext context = OperationContext.curOperationContext.get();
        int timeout = rpcTimeout;
        if (context != null) {
            // Caps the timeout to what the operation has left. With rpcTimeout 10000 and 2500 ms
            // left the timeout is 2500; with nothing left it is 1 ms, so the request still goes
            // out and fails fast.
            timeout = (int) Math.max(1, Math.min(timeout, context.getRemainingTime(System.currentTimeMillis())));
        }
        Invocation invocation = new Invocation(id.getProtocol(), method, args, serializer, timeout);
        BlockingCallback callback = new BlockingCallback();
        Request request = new Request(this, invocation, callback, timeout);
        if (context != null && context.getDoAsUser() != null) {
            request.getOptionalParams().setDoAsUser(context.getDoAsUser());
        }
        Connection connection = getConnection(id);
        // Scheduled before sending, so a request whose reply never comes still has a timer that
        // can end the wait.
        request.enqueueTimeout(connection, timer);
        connection.sendRequest(request);
        // latch.await has no bound of its own; it relies on the timer task above to end the wait
        // when no response comes.
        Object result = callback.get();
        // IOException, RuntimeException and Error are thrown as they are. Other checked throwables
        // are wrapped in an IOException, so the proxy does not throw an undeclared checked
        // exception, which would reach RetryingCaller.translate as UndeclaredThrowableException.
        if (result instanceof IOException || result instanceof RuntimeException || result instanceof Error) {
            throw (Throwable) result;
        } else if (result instanceof Throwable) {
            throw new IOException((Throwable) result);
        }
        return result;
    }

    public void close() {
        // Connections are closed before the timer stops and the pool shuts down.
        for (Connection connection : connections.values()) {
            connection.close("rpc client closed");
        }
        connections.clear();
        timer.stop();
        callbackPool.shutdown();
    }

    /**
     * A one-shot latch: the result is stored before countDown, so get returns it after the wait.
     */
    private static class BlockingCallback extends AsyncCallback<Object> {
        private final CountDownLatch latch = new CountDownLatch(1);
        private volatile Object      result;

        @Override
        public void onComplete(Object result) {
            this.result = result;
            latch.countDown();
        }

        @Override
        public void onError(Throwable t) {
            this.result = t;
            latch.countDown();
        }

        @Override
        public boolean shouldProcessResultInPool() {
            return false;
        }

        Object get() throws InterruptedException {
            latch.await();
            return result;
        }
    }

    /**
     * What a connection is kept for: a server, a protocol and the user that talks to it.
     */
    public static class ConnectionId {
        private final LDServerAddress address;
        private final Class<?>        protocol;
        private final String          userName;
        private final String          password;

        public ConnectionId(LDServerAddress address, Class<?> protocol, String userName, String password) {
            this.address = address;
            this.protocol = protocol;
            this.userName = userName;
            this.password = password;
        }

        public LDServerAddress getAddress() {
            return address;
        }

        public Class<?> getProtocol() {
            return protocol;
        }

        public String getUserName() {
            return userName;
        }

        public String getPassword() {
            return password;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ConnectionId)) {
                return false;
            }
            ConnectionId other = (ConnectionId) o;
            // The protocol is compared by identity; the user name and password are compared
            // null-safely.
            return address.equals(other.address) && protocol == other.protocol
                   && equal(userName, other.userName) && equal(password, other.password);
        }

        private static boolean equal(Object a, Object b) {
            return a == null ? b == null : a.equals(b);
        }

        @Override
        public int hashCode() {
            // Only address and protocol feed the hash, which keeps it consistent with equals. Ids
            // that differ only in user still stay separate map entries.
            return address.hashCode() * 31 + protocol.hashCode();
        }

        @Override
        public String toString() {
            // The password is left out of the printed form.
            return protocol.getSimpleName() + "@" + address + (userName == null ? "" : " as " + userName);
        }
    }
}
