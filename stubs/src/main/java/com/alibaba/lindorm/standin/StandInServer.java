/*
 * A stand-in for the database server, which can't be had: it listens on a loopback port, speaks the
 * client's RPC protocol with the client's own classes, and keeps everything in memory. It is for
 * running the client's jobs and tests here, not a database.
 */
package com.alibaba.lindorm.standin;

import com.alibaba.lindorm.client.core.auth.AuthenticationPassport;
import com.alibaba.lindorm.client.core.ipc.ConnectionHeader;
import com.alibaba.lindorm.client.core.ipc.Invocation;
import com.alibaba.lindorm.client.core.ipc.LindormClientProtocol;
import com.alibaba.lindorm.client.core.ipc.LindormObjectSerializer;
import com.alibaba.lindorm.client.core.ipc.ResponseFlag;
import com.alibaba.lindorm.client.core.ipc.RpcOptionalParams;
import com.alibaba.lindorm.client.core.ipc.Serializer;
import com.alibaba.lindorm.client.core.ipc.Status;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The network side of the stand-in: the handshake, the request frames and the response frames
 * that core/ipc/Connection reads. Each call is answered by the part (see {@link Parts}) that has a
 * public method of the same name and parameter types as the protocol method.
 */
public class StandInServer implements AutoCloseable {

    private static final byte[] HEADER = { 'h', 'r', 'p', 'c', 6 };

    private static final ThreadLocal<String> CURRENT_USER = new ThreadLocal<String>();

    private final Serializer                          serializer = new LindormObjectSerializer();
    private final ConcurrentHashMap<String, Object[]> targets    = new ConcurrentHashMap<String, Object[]>();
    private final List<Socket>                        sockets    = new ArrayList<Socket>();
    private final Parts                               parts;
    private final String                              idc;
    private ServerSocket                              serverSocket;
    private volatile boolean                          closed;

    public StandInServer(String idc) {
        this.idc = idc;
        this.parts = new Parts(this);
    }

    /**
     * Listens on the loopback port (0 for any free port) and returns the port.
     */
    public int start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "stand-in-acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket.getLocalPort();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public String getIdc() {
        return idc;
    }

    public Parts getParts() {
        return parts;
    }

    /**
     * The user of the connection whose call is being answered; null for a connection that came
     * without a user.
     */
    public static String currentUser() {
        return CURRENT_USER.get();
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                final Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                synchronized (sockets) {
                    sockets.add(socket);
                }
                Thread handler = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "stand-in-" + socket.getRemoteSocketAddress());
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                if (!closed) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            byte[] header = new byte[HEADER.length];
            in.readFully(header);
            if (!Arrays.equals(header, HEADER)) {
                throw new IOException("Bad connection header " + Arrays.toString(header));
            }
            byte[] connectionHeaderBytes = new byte[in.readInt()];
            in.readFully(connectionHeaderBytes);
            ConnectionHeader connectionHeader = new ConnectionHeader();
            connectionHeader.readFrom(new DataInputStream(new ByteArrayInputStream(connectionHeaderBytes)));
            String user = null;
            while (!closed) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                DataInputStream request = new DataInputStream(new ByteArrayInputStream(frame));
                int callId = request.readInt();
                Invocation invocation = new Invocation(serializer);
                RpcOptionalParams params = new RpcOptionalParams();
                Object result;
                Class<?> resultClass = Object.class;
                try {
                    invocation.readFrom(request);
                    params.readFrom(request);
                    if ("getProtocolVersion".equals(invocation.getMethodName())) {
                        user = authenticate(params.getAuthPassport());
                        result = LindormClientProtocol.VERSION;
                    } else {
                        CURRENT_USER.set(params.getDoAsUser() != null ? params.getDoAsUser() : user);
                        Method method = LindormClientProtocol.class.getMethod(invocation.getMethodName(),
                            invocation.getParameterClasses());
                        resultClass = method.getReturnType();
                        result = dispatch(invocation);
                    }
                } catch (Throwable t) {
                    result = t instanceof InvocationTargetException ? t.getCause() : t;
                }
                respond(out, callId, result, resultClass);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
            synchronized (sockets) {
                sockets.remove(socket);
            }
        }
    }

    /**
     * A connection without a passport is the administrator's; one with a passport must match a
     * user that the admin part keeps.
     */
    private String authenticate(AuthenticationPassport passport) throws IOException {
        if (passport == null) {
            return null;
        }
        if (!parts.authenticate(passport)) {
            throw new DoNotRetryIOException("Authentication failed for user '" + passport.getUserName() + "'");
        }
        return passport.getUserName();
    }

    private Object dispatch(Invocation invocation) throws Throwable {
        String key = invocation.getMethodName() + Arrays.toString(invocation.getParameterClasses());
        Object[] target = targets.get(key);
        if (target == null) {
            for (Object part : parts.all()) {
                try {
                    Method m = part.getClass().getMethod(invocation.getMethodName(),
                        invocation.getParameterClasses());
                    target = new Object[] { part, m };
                    targets.put(key, target);
                    break;
                } catch (NoSuchMethodException e) {
                    // not this part's
                }
            }
        }
        if (target == null) {
            throw new DoNotRetryIOException("The stand-in server does not do " + key);
        }
        return ((Method) target[1]).invoke(target[0], invocation.getParameters());
    }

    private void respond(OutputStream out, int callId, Object result, Class<?> resultClass) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(payload);
        boolean error = result instanceof Throwable;
        if (error) {
            Throwable t = (Throwable) result;
            if (!(t instanceof IOException)) {
                t = new DoNotRetryIOException(t.toString());
            }
            WritableUtils.writeString(data, t.getClass().getName());
            // "class: message", the form LDRemoteException.unwrapRemoteException takes apart
            WritableUtils.writeString(data, t.getClass().getName() + ": "
                                            + (t.getMessage() == null ? "" : t.getMessage()));
        } else {
            serializer.serialize(data, result, resultClass);
        }
        RpcOptionalParams params = new RpcOptionalParams();
        params.setServerReceiveTimestamp(System.currentTimeMillis());
        params.writeTo(data);
        data.flush();

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(frame);
        f.writeInt(callId);
        f.writeByte(ResponseFlag.LENGTH | (error ? ResponseFlag.ERROR : 0));
        f.writeInt(13 + payload.size());
        f.writeInt(error ? Status.ERROR.getState() : Status.SUCCESS.getState());
        payload.writeTo(f);
        f.flush();
        synchronized (out) {
            frame.writeTo(out);
            out.flush();
        }
    }

    @Override
    public void close() throws IOException {
        closed = true;
        serverSocket.close();
        synchronized (sockets) {
            for (Socket socket : sockets) {
                socket.close();
            }
        }
    }

    /**
     * Starts the stand-in: {@code StandInServer <port> [idc]}.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StandInServer <port> [idc]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(args.length > 1 ? args[1] : "default");
        int port = server.start(Integer.parseInt(args[0]));
        System.out.println("Stand-in server listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
