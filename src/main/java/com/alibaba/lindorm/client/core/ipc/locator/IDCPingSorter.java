/*
 * Orders reachable IDCs by measured ping delay. The constructor builds a ping measurer by
 * reflection, reads the config, and starts a daemon PingUpdater thread. On each round that thread
 * measures every IDC and then calls sortIDCs. For each IDC it keeps a sliding window of delay
 * samples, a count of consecutive failures, and a derived delay. The derived delay is the window
 * median, or Long.MAX_VALUE when the IDC counts as unreachable. sortIDCs puts the locator's
 * priority IDC first, orders the rest by that delay, drops unreachable IDCs, and marks as nearby
 * those under a configured delay threshold.
 */
package com.alibaba.lindorm.client.core.ipc.locator;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.ipc.LDServerAddress;
import com.alibaba.lindorm.client.core.ipc.LDServerList;
import com.alibaba.lindorm.client.core.ipc.LDServerLocator;
import com.alibaba.lindorm.client.core.metrics.MostRecentlySample;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 根据各机房的 ping 延迟，来给机房排序
 * 
 */
public class IDCPingSorter extends IDCSorter {
    private static final Log                             LOG = LogFactory.getLog(IDCPingSorter.class
                                                                 .getName());

    /**
     * Per IDC, a window of the most recent windowSize delay samples. Created on first sight in
     * updateScoreForIdc.
     */
    ConcurrentHashMap<String, MostRecentlySample>        pingSamples;
    /**
     * Derived delay per IDC, compared in nanoseconds. Long.MAX_VALUE means unreachable, and a
     * missing key means the IDC has never been scored.
     */
    ConcurrentHashMap<String, Long>                      pingDelays;
    /**
     * Consecutive failed rounds per IDC. Reset to 0 on any successful ping.
     */
    ConcurrentHashMap<String, Integer>                   pingFailures;

    PingUpdater                                          updater;

    PingDelayMeasurer                                    measurer;

    private volatile List<String>                        availableIDCList = new ArrayList<String>();
    private volatile List<String>                        nearbyIDCList    = new ArrayList<String>();
    private volatile boolean                             isInit           = false;

    private int                                          windowSize;
    private int                                          pingLimit;
    private int                                          updaterPause;
    /**
     * Threshold in milliseconds for the nearby list. It is converted to nanoseconds before
     * comparing with pingDelays.
     */
    private int                                          nearbyPingDelay;

    public IDCPingSorter(LindormClientConfig config, LDServerLocator locator){
        super(config, locator);

        this.pingSamples = new ConcurrentHashMap<String, MostRecentlySample>();
        this.pingDelays = new ConcurrentHashMap<String, Long>();
        this.pingFailures = new ConcurrentHashMap<String, Integer>();

        Class<?> pingDetectorClass = config.getClass("lindorm.ping.delay.measurer.impl",
            "com.alibaba.lindorm.client.core.ipc.locator.PingDelayMeasurer",
            LindormClientConstants.LINDORM_PING_MEASURER_CLASS_DEFAULT);
        try {
            Constructor<?> meth = pingDetectorClass
                .getDeclaredConstructor(LindormClientConfig.class);
            meth.setAccessible(true);
            this.measurer = (PingDelayMeasurer) meth.newInstance(config);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // The measurer must exist first, because onConfigChange forwards the config to it. No ping
        // runs here, so pingDelays fills on the first sortIDCs call or updater round.
        onConfigChange(config);
        this.updater = new PingUpdater();
        this.updater.setDaemon(true);
        this.updater.start();
    }

    @Override
    public void onConfigChange(LindormClientConfig config) {
        super.onConfigChange(config);
        this.updaterPause = config.getInt("lindorm.rpc.idc.detect.interval", 10000);
        this.pingLimit = config.getInt("lindorm.rpc.idc.ping.number.limit", 3);
        this.windowSize = config.getInt("lindorm.rpc.idc.ping.window", 50);
        this.nearbyPingDelay = config.getInt("lindorm.rpc.idc.nearby.max.ping.delay", 100);
        this.measurer.onConfigChange(config);
    }

    /**
     * 更新所有 active endpoint，按照 fastest 从优到劣排序
     * 
     * @param serverList
     */
    @Override
    public synchronized void sortIDCs(LDServerList serverList, final String priorityIDC) {
        List<String> idcList = serverList.getAllIDCNames();
        List<String> nearbyIdcList = new ArrayList<String>();
        // 更新
        for (String idc : idcList) {
            // IDCs never scored before are measured synchronously here, so they have a delay
            // before the comparator reads pingDelays.
            if (!this.pingDelays.containsKey(idc)) {
                updateScoreForIdc(idc);
            }
        }

        Collections.sort(idcList, new Comparator<String>() {
            @Override
            public int compare(String idc1, String idc2) {
                return compareEndpoints(idc1, idc2);
            }
        });

        Iterator<String> it = idcList.iterator();
        while (it.hasNext()) {
            String idc = it.next();
            // Drops IDCs with no score or marked unreachable, so only measured, reachable IDCs are
            // published.
            if (this.pingDelays.get(idc) == null
                || this.pingDelays.get(idc) == Long.MAX_VALUE) {
                it.remove();
            }
        }

        if (this.isInit) {
            if (!this.availableIDCList.equals(idcList)) {
                IDCPingSorter.LOG.warn("Sorted available idc list changed, old list "
                                       + this.availableIDCList + ", current " + idcList);
            }
        } else {
            this.isInit = true;
            IDCPingSorter.LOG.warn("Init sorted available idc list" + idcList);
        }
        this.availableIDCList = idcList;

        for (String idc : this.availableIDCList) {
            // For example, with a threshold of 100 ms (100,000,000 ns), an IDC whose median is 40
            // ms is nearby and one at 150 ms is not.
            if (this.pingDelays.get(idc) < TimeUnit.MILLISECONDS.toNanos(this.nearbyPingDelay)) {
                nearbyIdcList.add(idc);
            }
        }
        // If no IDC is under the threshold, the full available list is used as the nearby list.
        if (!nearbyIdcList.isEmpty()) {
            this.nearbyIDCList = nearbyIdcList;
        } else {
            nearbyIDCList = this.availableIDCList;
        }
    }

    @Override
    public List<String> getAvailableIDCList() {
        return this.availableIDCList;
    }

    @Override
    public List<String> getNearbySortedIDCList() {
        return this.nearbyIDCList;
    }

    @Override
    public void triggerDetection() {
        this.updater.triggerNow();
    }

    @Override
    public String getSorterType() {
        return "PINGSORTER";
    }

    @Override
    public void close() {
        this.updater.close();
    }

    /**
     * @param idc1
     * @param idc2
     * @return >0 idc1比较差，<0 idc2比较差
     */
    public int compareEndpoints(String idc1, String idc2) {
        // The priority IDC is read from the locator on each comparison, not from the sortIDCs
        // argument.
        if (idc1.equals(this.locator.getPriorityIDC())) {
            return -1;
        }
        if (idc2.equals(this.locator.getPriorityIDC())) {
            return 1;
        }

        Long delayIdc1 = this.pingDelays.get(idc1);
        Long delayIdc2 = this.pingDelays.get(idc2);

        // An IDC with no delay yet ranks after one that has a delay. When both are missing, idc1
        // is treated as worse.
        if (delayIdc1 == null) {
            return 1;
        } else if (delayIdc2 == null) {
            return -1;
        } else {
            return delayIdc1.compareTo(delayIdc2);
        }
    }

    /**
     * Requires pingFailures and pingSamples entries for idc, which updateScoreForIdc creates
     * before calling this.
     */
    private void updatePingDelayForIDC(String idc, List<LDServerAddress> servers) {
        if (servers == null || servers.size() == 0) {
            // An IDC with no servers counts as one failed round.
            Integer failures = this.pingFailures.get(idc);
            this.pingFailures.put(idc, ++failures);
            return;
        }
        Collections.shuffle(servers);
        // Pings at most pingLimit shuffled servers. Only the first successful delay is sampled for
        // this round.
        int limit = Math.min(this.pingLimit, servers.size());
        for (int i = 0; i < limit; i++) {
            LDServerAddress server = servers.get(i);
            try {
                long delay = this.measurer.getPingDelay(server);
                MostRecentlySample sample = this.pingSamples.get(idc);
                sample.update(delay);
                this.pingFailures.put(idc, 0);
                return;
            } catch (Throwable e) {
                IDCPingSorter.LOG.info("Failed to get ping delay for server " + server, e);
            }
        }
        Integer failures = this.pingFailures.get(idc);
        this.pingFailures.put(idc, ++failures);
        // Logs only when the streak reaches exactly 2, the same count at which updateScoreForIdc
        // marks the IDC unreachable.
        if (failures == 2) {
            IDCPingSorter.LOG.warn("Find unreachable idc, possibly a network partition: " + idc);
        }
    }

    /**
     * One pass over every IDC the locator knows. Called by the updater before each sort.
     */
    private synchronized void updateScore() {
        List<String> idcs = this.locator.getAllIDC();
        for (String idc : idcs) {
            updateScoreForIdc(idc);
        }
    }

    private synchronized void updateScoreForIdc(String idc) {

        // First sight of an IDC: seed its failure count and sample window. pingDelays gets an
        // entry below, so this branch runs once per IDC.
        if (!this.pingDelays.containsKey(idc)) {
            this.pingFailures.put(idc, 0);
            this.pingSamples.put(idc, new MostRecentlySample(this.windowSize));
        }

        updatePingDelayForIDC(idc, this.locator.getServersOfIDC(idc));//更新idc的Ping延迟

        MostRecentlySample sample = this.pingSamples.get(idc);//最近一段时间内的延迟采样
        Integer failures = this.pingFailures.get(idc);//连续失败次数
        double median = sample.getSnapshot().getMedian();//取中位延迟

        // A median of 0 (no samples yet) or 2 or more consecutive failures both become
        // Long.MAX_VALUE, which sortIDCs treats as unreachable. For example, one failure after
        // good samples keeps the median, but a second failure drops the IDC.
        if (median == 0 || failures.intValue() >= 2) {
            this.pingDelays.put(idc, Long.MAX_VALUE);
        } else {
            this.pingDelays.put(idc, (long) median);
        }
    }

    public class PingUpdater extends Thread {

        /**
         * Set by close and checked once per loop.
         */
        private volatile boolean isStopped = false;
        private final Object     sleepLock = new Object();

        public PingUpdater(){
            setName("PingDelayUpdater");
        }

        public void close() {
            this.isStopped = true;
            interrupt();
        }

        @Override
        public void run() {
            while (!this.isStopped) {
                // Catching Throwable keeps one failed round from ending the thread.
                try {
                    // The timed wait paces rounds. triggerNow's notifyAll or close's interrupt
                    // ends it early.
                    synchronized (this.sleepLock) {
                        try {
                            this.sleepLock.wait(IDCPingSorter.this.updaterPause);
                        } catch (InterruptedException e) {
                        }
                    }

                    // Scores every IDC before sorting, so each sort uses fresh delays.
                    updateScore();
                    sortIDCs(IDCPingSorter.this.locator.getServerList(),
                        IDCPingSorter.this.locator.getPriorityIDC());
                } catch (Throwable e) {
                    IDCPingSorter.LOG.error("Hit exception while sorting idc", e);
                }
            }
            IDCPingSorter.LOG.info(getName() + " exits");
        }

        public void triggerNow() {
            synchronized (this.sleepLock) {
                this.sleepLock.notifyAll();
            }
        }
    }
}
