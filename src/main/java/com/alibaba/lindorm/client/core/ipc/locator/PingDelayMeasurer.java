/*
 * Measures the delay to a server host in nanoseconds. getPingDelay first resolves the host and
 * times InetAddress.isReachable with the configured timeout. If that fails on Linux, Mac or SunOS,
 * getDelayByCMD runs the system ping once and parses its reported time. On any other system the
 * result is Long.MAX_VALUE. onConfigChange sets the timeout, and the constructor calls it so a
 * timeout exists before any measurement.
 */
package com.alibaba.lindorm.client.core.ipc.locator;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.core.ipc.LDServerAddress;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PingDelayMeasurer {
    private final static Log                    LOG              = LogFactory.getLog(PingDelayMeasurer.class.getName());
    private int                                 pingTimeout;

    protected LindormClientConfig       config;

    private static final String                 OS               = System.getProperty("os.name");

    /**
     * Computed once at class load from the os.name prefix; any other system skips the ping command
     * fallback.
     */
    private static final boolean                PING_TOOL_AVAILABLE = OS.startsWith("Linux") || OS.startsWith("Mac")
                                                                   || OS.startsWith("SunOS");

    /**
     * Finds the earliest number directly followed by "ms", e.g. "icmp_seq=1 ttl=64 time=0.352 ms"
     * captures "0.352".
     */
    private static final Pattern                UNIX_PING_TIME_PATTERN = Pattern
                                                                       .compile(".*?([\\d.]+)\\s?ms.*");

    public PingDelayMeasurer(LindormClientConfig config) {
        onConfigChange(config);
    }

    public LindormClientConfig getConf() {
        return config;
    }

    public long getPingDelay(LDServerAddress address) throws IOException {
        // Name resolution runs before the clock starts, so lookup time is not counted; an unknown
        // host surfaces as an IOException.
        InetAddress inetAddress = InetAddress.getByName(address.getHostname());
        long start = System.nanoTime();
        // fall back to the system ping tool when isReachable fails
        if (inetAddress.isReachable(pingTimeout)) {
            return System.nanoTime() - start;
        } else if (PING_TOOL_AVAILABLE) {
            return getDelayByCMD(inetAddress);
        } else {
            // The largest possible delay stands for a host that could not be reached.
            return Long.MAX_VALUE;
        }
    }

    public void onConfigChange(LindormClientConfig config) {
        this.config = config;
        // Timeout in milliseconds, 1000 when the key is absent.
        pingTimeout = config.getInt("lindorm.rpc.idc.ping.timeout", 1000);
    }

    public long getDelayByCMD(InetAddress inetAddress) throws IOException {
        // Rounds milliseconds up to whole seconds with a minimum of 1: 1500 gives 2, 300 gives 1,
        // 0 gives 1.
        int timeoutInSeconds = Math.max((int) Math.ceil(pingTimeout / (1000F)), 1);
        StringBuilder cmd = new StringBuilder("ping -c 1 ");
        cmd.append("-W ").append(" ").append(timeoutInSeconds).append(" ")
                .append(inetAddress.getHostName());

        long start = System.nanoTime();
        Process p = Runtime.getRuntime().exec(cmd.toString());
        try {
            // Exit code 0 means a reply came back; any other code is reported as unreachable.
            if (p.waitFor() == 0) {
                long costInNano = System.nanoTime() - start;
                BufferedReader inputStream = new BufferedReader(new InputStreamReader(
                        p.getInputStream()));
                // prefer the latency reported by ping, else the measured process time
                String line;
                while ((line = inputStream.readLine()) != null) {
                    Matcher matcher = UNIX_PING_TIME_PATTERN.matcher(line);
                    if (matcher.matches()) {
                        float ms = Float.parseFloat(matcher.group(1));
                        // Converts milliseconds to nanoseconds: 0.352 ms becomes 352000.
                        return (long) (ms * 1000F * 1000F);
                    }
                }
                // No timing line matched, so the elapsed process time is returned, which includes
                // process startup.
                return costInNano;
            } else {
                // The ping output is joined without separators into the exception message.
                BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                throw new IOException(inetAddress.getHostName() + " is not reachable by unix ping, "
                        + sb);
            }
        } catch (InterruptedException e) {
            // Interruption is reported as an IOException, so callers handle a single exception
            // type.
            throw new IOException("Interrupted when pinging " + inetAddress.getHostName());
        } finally {
            // destroy also closes the process's stdin, stdout and stderr streams
            p.destroy();
        }
    }
}
