/*
 * Keeps an ordered list of reachable IDCs using a fixed priority order from configuration plus a
 * reachability check. The constructor builds a ping measurer by reflection, reads the config, runs
 * one detection pass, then starts a daemon FailureDetector thread. On each round that thread pings
 * up to pingLimit servers of every IDC, marks an IDC as suspect when all of them fail, and calls
 * sortIDCs. sortIDCs puts the locator's priority IDC first and the rest in config order, drops
 * suspect IDCs, and publishes new available and nearby lists through volatile fields. detect and
 * sortIDCs are synchronized on the sorter, so a detection pass and a sort never overlap.
 */
package com.alibaba.lindorm.client.core.ipc.locator;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.ipc.LDServerAddress;
import com.alibaba.lindorm.client.core.ipc.LDServerList;
import com.alibaba.lindorm.client.core.ipc.LDServerLocator;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 根据配置的IDC优先级顺序进行排序
 * 
 */
public class IDCConfigSorter extends IDCSorter {
    private static final Log      LOG = LogFactory.getLog(IDCConfigSorter.class.getName());

    /**
     * IDCs whose last detection failed. It is written by the detector thread and read by sortIDCs
     * and compareEndpoints.
     */
    ConcurrentSkipListSet<String> suspectIdcs;

    /**
     * Position in this list is an IDC's rank. It holds the comma-split config value as is, with no
     * trimming.
     */
    List<String>                  priorityOrder;
    /**
     * Always a subset of priorityOrder, because onConfigChange rejects any other entry.
     */
    List<String>                  nearbyIDCConfig;

    PingDelayMeasurer             measurer;

    FailureDetector               detector;

    // 所有 active idc，从优到劣，检测延时结果 (能通的idc)
    private volatile List<String> availableIDCList = new ArrayList<String>();

    // 和 priorityIDC 比较近的  idc 集合
    private volatile List<String> nearbyIDCList    = new ArrayList<String>();

    /**
     * False only until the first sortIDCs call. It chooses between the "init" log and the
     * "changed" log.
     */
    private volatile boolean      isInit           = false;

    /**
     * Cap on how many servers per IDC are pinged in one detection pass.
     */
    private int                   pingLimit;
    /**
     * Milliseconds the detector waits between rounds unless triggerNow wakes it early.
     */
    private int                   detectorPause;

    public IDCConfigSorter(LindormClientConfig config, LDServerLocator locator){
        super(config, locator);
        this.suspectIdcs = new ConcurrentSkipListSet<String>();

        // The measurer class comes from config, with the standard PingDelayMeasurer as the
        // default.
        Class<?> pingMeasurerClass = config.getClass("lindorm.ping.delay.measurer.impl",
            "com.alibaba.lindorm.client.core.ipc.locator.PingDelayMeasurer",
            LindormClientConstants.LINDORM_PING_MEASURER_CLASS_DEFAULT);
        try {
            // The chosen class must have a constructor taking LindormClientConfig. Any reflection
            // failure is rethrown as a RuntimeException and stops construction.
            Constructor<?> meth = pingMeasurerClass
                .getDeclaredConstructor(LindormClientConfig.class);
            meth.setAccessible(true);
            this.measurer = (PingDelayMeasurer) meth.newInstance(config);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Must run after the measurer exists, because onConfigChange forwards the config to it. It
        // must also run before detect, which needs pingLimit.
        onConfigChange(config);
        // One synchronous pass fills suspectIdcs before the background thread's first timed round.
        detect();
        detector = new FailureDetector();
        // Daemon, so this thread does not keep the JVM alive.
        detector.setDaemon(true);
        detector.start();
    }

    @Override
    public void onConfigChange(LindormClientConfig config) {
        super.onConfigChange(config);
        this.detectorPause = config.getInt("lindorm.rpc.idc.detect.interval", 10000);
        this.pingLimit = config.getInt("lindorm.rpc.idc.ping.number.limit", 3);
        String configVal = config.get("lindorm.client.idc.priority.list");
        // The list must contain a comma. A single name such as "idc1" or a missing key throws
        // instead of falling back.
        if (configVal == null || !configVal.contains(",")) {
            throw new RuntimeException(
                "Invalid priority list for IDC Config sorter, should format as idc1,idc2 but actually "
                        + configVal);
        }
        List<String> temp = Arrays.asList(configVal.split(","));
        this.priorityOrder = temp;
        configVal = config.get("lindorm.client.idc.nearby.list");
        temp = new ArrayList<String>();
        if (configVal != null) { // nearby list config could be null
            String[] nearbyIdcs = configVal.split(",");
            for (String idc : nearbyIdcs) {
                // Each nearby entry must appear in the priority list, or the whole config is
                // rejected.
                if (!priorityOrder.contains(idc)) {
                    throw new RuntimeException("Invalid nearby idc settings, idc priority order "
                                               + priorityOrder + ", nearby idc: " + configVal);
                }
                temp.add(idc);
            }
        }
        this.nearbyIDCConfig = temp;
        measurer.onConfigChange(config);
    }

    @Override
    public synchronized void sortIDCs(LDServerList serverList, String priorityIDC) {
        List<String> idcList = serverList.getAllIDCNames();

        // Sorts the list from getAllIDCNames in place and later removes items through its
        // iterator, so that list must be modifiable.
        Collections.sort(idcList, new Comparator<String>() {
            @Override
            public int compare(String idc1, String idc2) {
                return compareEndpoints(idc1, idc2);
            }
        });

        // Suspects are removed after sorting, not skipped in the comparator, so only reachable
        // IDCs stay in the published list.
        Iterator<String> it = idcList.iterator();
        while (it.hasNext()) {
            if (suspectIdcs.contains(it.next())) {
                it.remove();
            }
        }

        if (this.isInit) {
            // Only logs a change. The new list replaces the old one either way.
            if (!this.availableIDCList.equals(idcList)) {
                IDCConfigSorter.LOG.warn("Sorted available idc list changed, old list "
                                         + this.availableIDCList + ", current " + idcList);
            }
        } else {
            this.isInit = true;
            IDCConfigSorter.LOG.warn("Init sorted available idc list" + idcList);
        }
        this.availableIDCList = idcList;
        if (nearbyIDCConfig != null) {
            // Keeps the available order and keeps only configured nearby IDCs. For example, with
            // available [a,b,c] and nearby "c,a" the result is [a,c].
            List<String> temp = new ArrayList<String>();
            for (String idc : this.availableIDCList) {
                if (nearbyIDCConfig.contains(idc)) {
                    temp.add(idc);
                }
            }
            // If no configured nearby IDC is reachable, the full available list is used as the
            // nearby list.
            if (temp.isEmpty()) {
                this.nearbyIDCList = this.availableIDCList;
            } else {
                this.nearbyIDCList = temp;
            }
        } else {
            this.nearbyIDCList = this.availableIDCList;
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
        this.detector.triggerNow();
    }

    @Override
    public String getSorterType() {
        return "CONFIGSORTER";
    }

    /**
     * Comparator used by sortIDCs. The locator's priority IDC always sorts first, and the priority
     * parameter of sortIDCs is not used here. The others compare by index in priorityOrder.
     */
    public int compareEndpoints(String idc1, String idc2) {
        if (idc1.equals(this.locator.getPriorityIDC())) {
            return -1;
        }
        if (idc2.equals(this.locator.getPriorityIDC())) {
            return 1;
        }

        int delayIdc1 = this.priorityOrder.indexOf(idc1);
        // Unlisted or suspect IDCs get Integer.MAX_VALUE. Real indexes are never negative, so the
        // subtraction below cannot overflow and these IDCs sort after listed ones. With order
        // "a,b,c", comparing c and b gives 2-1=1, so b comes first.
        if (delayIdc1 == -1 || this.suspectIdcs.contains(idc1)) {
            delayIdc1 = Integer.MAX_VALUE;
        }
        // 按自定义顺序，排除的list认为是放在最后的
        int delayIdc2 = this.priorityOrder.indexOf(idc2);
        if (delayIdc2 == -1 || this.suspectIdcs.contains(idc2)) {
            delayIdc2 = Integer.MAX_VALUE;
        }

        return delayIdc1 - delayIdc2;
    }

    /**
     * 每次尝试几个节点看idc是否可以连通，最多检测pingLimit个节点
     * 
     * @param idc
     * @param servers
     */
    private void updateStatusForIDC(String idc, List<LDServerAddress> servers) {
        if (servers == null || servers.size() == 0) {
            suspectIdcs.add(idc);
            return;
        }
        // Shuffling spreads probes across different servers on each pass.
        Collections.shuffle(servers);
        // For example, with pingLimit 3 and 5 servers, at most 3 servers are pinged. The first
        // success clears the suspect mark and stops.
        int limit = Math.min(pingLimit, servers.size());
        for (int i = 0; i < limit; i++) {
            LDServerAddress server = servers.get(i);
            try {
                this.measurer.getPingDelay(server);
                this.suspectIdcs.remove(idc);
                return;
            } catch (Throwable e) {
                IDCConfigSorter.LOG.info("Failed to get ping delay for server " + server, e);
            }
        }
        // add returns true only on the first failure of a streak, so the warning is logged once
        // until the IDC recovers.
        if (this.suspectIdcs.add(idc)) {
            IDCConfigSorter.LOG.warn("Find unavailble idc, possibly a network partition: " + idc);
        }
    }

    /**
     * Holds the same monitor as sortIDCs, so a sort never reads suspectIdcs halfway through a
     * pass.
     */
    private synchronized void detect() {
        List<String> idcs = this.locator.getAllIDC();
        for (String idc : idcs) {
            updateStatusForIDC(idc, this.locator.getServersOfIDC(idc));
        }
    }

    @Override
    public void close() {
        this.detector.close();
    }

    public class FailureDetector extends Thread {

        /**
         * Set by close and checked once per loop.
         */
        private volatile boolean isStopped = false;
        private final Object     sleepLock = new Object();

        public FailureDetector(){
            setName("FailureDetector");
        }

        public void close() {
            this.isStopped = true;
            interrupt();
        }

        @Override
        public void run() {
            while (!this.isStopped) {
                // The timed wait paces rounds. triggerNow's notifyAll or close's interrupt ends it
                // early.
                synchronized (this.sleepLock) {
                    try {
                        this.sleepLock.wait(IDCConfigSorter.this.detectorPause);
                    } catch (InterruptedException e) {
                    }
                }

                // Still runs after an interrupt from close, so one last round happens before the
                // loop sees isStopped.
                detect();
                sortIDCs(IDCConfigSorter.this.locator.getServerList(),
                    IDCConfigSorter.this.locator.getPriorityIDC());
            }
            IDCConfigSorter.LOG.info(getName() + " exits");
        }

        public void triggerNow() {
            synchronized (this.sleepLock) {
                this.sleepLock.notifyAll();
            }
        }
    }
}
