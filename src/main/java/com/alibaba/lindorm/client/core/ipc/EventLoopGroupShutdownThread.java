package com.alibaba.lindorm.client.core.ipc;

import io.netty.channel.EventLoopGroup;

/**
 * Shuts an event loop group down from outside its own threads.
 */
public class EventLoopGroupShutdownThread extends Thread {

    private final EventLoopGroup group;

    public EventLoopGroupShutdownThread(EventLoopGroup group) {
        super("EventLoopGroupShutdown");
        setDaemon(true);
        this.group = group;
    }

    @Override
    public void run() {
        group.shutdownGracefully(0, 0, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
