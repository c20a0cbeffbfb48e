package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.exception.LindormException;

/**
 * Told when the configuration of its connection changes.
 */
public interface ConfigObserver {

    void onConfigChange(LindormClientConfig config) throws LindormException;
}
