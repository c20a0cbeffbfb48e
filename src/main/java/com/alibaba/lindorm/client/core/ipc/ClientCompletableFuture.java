package com.alibaba.lindorm.client.core.ipc;

import java.util.concurrent.CompletableFuture;

/**
 * The future that the asynchronous client calls return; it is completed by the call's callback.
 */
public class ClientCompletableFuture<T> extends CompletableFuture<T> {
}
