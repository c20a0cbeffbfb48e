/*
 * Keeps a connection's dynamic configuration current from a fixed list of seed servers parsed at
 * construction. start fetches once on the caller's thread so that a failure surfaces as an
 * exception, then one daemon scheduler thread repeats the fetch at a fixed delay. updateNow queues
 * an extra fetch on that same thread. Each fetch tries the seeds in shuffled order and applies the
 * first answer to the connection. After close, updateNow skips new requests.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Asks a seed server for its {@link DynamicConfig} when the connection starts, every
 * {@code lindorm.client.serverlist.refresh.sleep} ms after that, and whenever the locator runs
 * short of servers.
 */
public class ConfigUpdater {

    private static final Log LOG = LogFactory.getLog(ConfigUpdater.class);

    private final LConnectionImpl          connection;
    private final List<LDServerAddress>    seedServers;
    private final ScheduledExecutorService scheduler;

    public ConfigUpdater(LConnectionImpl connection, LindormClientConfig config) throws IOException {
        this.connection = connection;
        String seeds = config.getSeedServer();
        // A null, empty or blank setting fails before any thread is created.
        if (seeds == null || seeds.trim().isEmpty()) {
            throw new IOException("No seed server is set in " + LindormClientConstants.SEED_SERVERS);
        }
        // Host names are resolved once, here; a name that resolves to several addresses adds one
        // seed for each address.
        this.seedServers = parseSeedServers(seeds, true);
        // The true argument makes the thread a daemon, so it does not keep the JVM alive.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new DefaultThreadFactory(
            "lindorm-config-updater", true));
    }

    public List<LDServerAddress> getSeedServers() {
        return seedServers;
    }

    /**
     * Takes the first update now, so that a connection that can't reach any seed server fails at
     * once, then schedules the refreshes.
     */
    public void start(long refreshInterval) throws IOException {
        updateConfig();
        // With a fixed delay, each run starts refreshInterval ms after the previous one ends, so a
        // slow seed never makes runs overlap. The first scheduled run comes a full interval after
        // the initial update.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                updateQuietly();
            }
        }, refreshInterval, refreshInterval, TimeUnit.MILLISECONDS);
    }

    /**
     * Asks the seed servers in random order until one answers.
     */
    public void updateConfig() throws IOException {
        // A copy is shuffled so the shared list keeps its order while the load spreads over the
        // seeds.
        List<LDServerAddress> seeds = new ArrayList<LDServerAddress>(seedServers);
        Collections.shuffle(seeds);
        IOException last = null;
        for (LDServerAddress seed : seeds) {
            try {
                DynamicConfig dynamicConfig = connection.getLdServerConnection(seed).getDynamicConfig();
                connection.applyDynamicConfig(dynamicConfig, seed);
                return;
            } catch (IOException e) {
                LOG.warn("Failed to update config from seed server " + seed, e);
                last = e;
            }
        }
        // last stays null only when there are no seeds, for example when the setting holds only
        // commas.
        if (last == null) {
            throw new IOException("No seed server is set in " + LindormClientConstants.SEED_SERVERS);
        }
        throw last;
    }

    public void updateNow() {
        // Once the scheduler is shut down, execute would reject the task, so the request is
        // dropped instead.
        if (!scheduler.isShutdown()) {
            scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    updateQuietly();
                }
            });
        }
    }

    private void updateQuietly() {
        try {
            updateConfig();
        } catch (Throwable t) {
            LOG.warn("Config update failed", t);
        }
    }

    public void close() {
        // shutdownNow also interrupts an update that is running.
        scheduler.shutdownNow();
    }

    /**
     * Reads a comma-separated list of host:port.
     *
     * @param resolve whether a host name stands for every address it resolves to
     */
    public static List<LDServerAddress> parseSeedServers(String seedServers, boolean resolve)
        throws UnknownHostException {
        List<LDServerAddress> servers = new ArrayList<LDServerAddress>();
        for (String seed : seedServers.split(",")) {
            seed = seed.trim();
            if (seed.isEmpty()) {
                continue;
            }
            // The last colon splits host from port, so "host:9000" gives host and 9000. colon <= 0
            // rejects an entry with no colon and one with an empty host such as ":9000".
            int colon = seed.lastIndexOf(':');
            if (colon <= 0) {
                throw new IllegalArgumentException("Seed server must be host:port, but was " + seed);
            }
            String host = seed.substring(0, colon);
            // An empty or non-numeric port, as in "host:", throws NumberFormatException.
            int port = Integer.parseInt(seed.substring(colon + 1));
            if (resolve) {
                for (InetAddress address : InetAddress.getAllByName(host)) {
                    servers.add(new LDServerAddress(address.getHostAddress(), port));
                }
            } else {
                // Without resolve the host is kept exactly as written.
                servers.add(new LDServerAddress(host, port));
            }
        }
        return servers;
    }
}
