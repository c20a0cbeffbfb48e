/*
 * Carries a remote exception as its class name and message, plus an optional host and port.
 * unwrapRemoteException uses reflection to rebuild a local IOException of that class. The first
 * message line becomes the message, and later lines that parse as Java stack-trace frames become
 * its stack trace. If any step fails, this exception is returned unchanged.
 */
package com.alibaba.lindorm.client.exception;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.LinkedList;

public final class LDRemoteException extends IOException {
    private final String type;
    private final String msg;

    /**
     * May be null; when set, it becomes a synthetic first stack frame of the unwrapped exception.
     */
    private String hostAndPort;

    private static final long serialVersionUID = 1279775242L;




    public LDRemoteException(String type, String msg, String hostAndPort) {
        super(msg);

        this.type = type;
        this.msg = msg;
        this.hostAndPort = hostAndPort;
    }

    public LDRemoteException(String type, String msg) {
        this(type, msg, null);
    }

    /**
     * @return name of exception class which was thrown
     */
    public String getType() {
        return type;
    }

    /**
     * This gets the full class that is wrapped by this one.
     *
     * @return the unwrapped exception, or this one if it cannot be instantiated
     */
    public IOException unwrapRemoteException() {
        try {
            Class<?> realClass = Class.forName(type);
            // A missing class, a class that is not an IOException, a missing public String
            // constructor or a parse error all land in the catch, and this exception is returned.
            return instantiateException(realClass.asSubclass(IOException.class), msg);
        } catch (Throwable t) {
            // cannot instantiate the original exception, just return this
        }
        return this;
    }

    private IOException instantiateException(Class<? extends IOException> cls,
            String message) throws Exception {
        Constructor<? extends IOException> cn = cls.getConstructor(String.class);
        cn.setAccessible(true);
        // Line one holds the message, and any later lines are treated as candidate stack frames.
        String[] messages = message.split("\n|\r");
        String msg = messages[0];

        // Example: with class java.io.IOException and first line "java.io.IOException: disk full",
        // the name plus ": " (two characters) is stripped, leaving "disk full".
        if (msg.length() >= cls.getName().length() + 2 && msg.startsWith(cls.getName())) {
            msg = messages[0].substring(cls.getName().length() + 2);
        }

        LinkedList<StackTraceElement> traces = new LinkedList<StackTraceElement>();

        for (int i = 1; i < messages.length; i++) {
            if (!messages[i].isEmpty() && messages[i].length() >= 4) {
                // skip lines too short to hold a stack frame
                try {
                    traces.add(toStackTrace(messages[i]));
                } catch (RuntimeException e) {
                    // skip lines that are not stack frames, such as "Caused by" or "... N more"
                }
            }
        }

        if (hostAndPort != null) {
            // A null file name and line -1 mark this frame, which puts the remote host and port at
            // the top of the trace.
            StackTraceElement element = new StackTraceElement(hostAndPort, "RPC", null, -1);
            traces.addFirst(element);
        }

        IOException ex = cn.newInstance(msg);
        ex.setStackTrace(traces.toArray(new StackTraceElement[0]));

        return ex;
    }

    public static StackTraceElement toStackTrace(String msg) {

        msg = msg.substring(4);

        String[] messageArray = msg.split("\\(");

        int index = messageArray[0].lastIndexOf(".");
        String declaringClass = messageArray[0].substring(0, index);
        String methodName = messageArray[0].substring(index + 1);

        String file = null;
        int lineNumber = -2;

        // Native frames keep a null file and line -2, the value StackTraceElement uses to mark a
        // native method.
        if (!messageArray[1].contains("Native Method")) {
            String[] fileLine = messageArray[1].split(":");
            if (fileLine.length < 2) {
                file = null;
                lineNumber = 0;
            } else {
                file = fileLine[0];
                String line = fileLine[1].substring(0, fileLine[1].length() - 1);
                lineNumber = Integer.parseInt(line);
            }
        }

        return new StackTraceElement(declaringClass, methodName, file, lineNumber);

    

    }
}
