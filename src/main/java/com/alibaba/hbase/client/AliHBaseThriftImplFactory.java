/*
 * Creates HBase API proxies that speak Thrift to an HTTP endpoint, giving each proxy its own
 * Thrift client and transport. The constructor validates hbase.client.endpoint, fills in a default
 * port and instance id, picks a ThriftClientBuilder class by reflection and sets an optional CU
 * rate limit. HTTPThriftClientBuilder opens each client over an HttpClient from getHttpClient.
 * That HttpClient's DelayRetryHandler sleeps with growing pauses between retries.
 * acquirePermitInCU throttles callers against the rate set by setCULimit.
 */
package com.alibaba.hbase.client;

import org.apache.hadoop.hbase.thrift2.generated.THBaseService;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Constructor;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ConnectionUtils;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hbase.thirdparty.com.google.common.util.concurrent.RateLimiter;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.THttpClient;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class AliHBaseThriftImplFactory extends AliHBaseImplFactory {


  /**
   * Config key naming the ThriftClientBuilder class. The class needs a constructor taking this
   * factory.
   */
  public static final String ALIHBASE_THRIFT_CLIENT_BUIDLER_CLASS =
      "alihbase.thrift.client.builder.class";
  public static ThreadLocal<RetryContext> RETRYCONTEXTS = new ThreadLocal<>();
  private Configuration conf;
  private ThriftClientBuilder clientBuilder;
  private String host;
  private int operationTimeout;
  private int connectTimeout;
  private RateLimiter rateLimiter;
  /**
   * A negative value disables CU throttling.
   */
  private int cuLimit = -1;

  public AliHBaseThriftImplFactory(Configuration conf) throws IOException {
    this.conf = conf;

    this.host = conf.get("hbase.client.endpoint");
    if (host == null) {
      throw new RuntimeException("hbase.client.endpoint is not set");
    }
    this.host = host.trim();
    if (!this.host.startsWith("http://") && !this.host.startsWith("https://")) {
      throw new RuntimeException("hbase.client.endpoint"
          + " should start with http:// or https://");
    }
    String hostOnly = this.host.split("//")[1];

    int port = -1;
    // Without a port, 9190 is appended to the host and recorded.
    if (!hostOnly.contains(":")) {
      this.host += ":" + 9190;
      port = 9190;
    } else {
      port = Integer.valueOf(hostOnly.split(":")[1]);
    }

    if (conf.get("hbase.client.instanceid") == null
        || conf.get("hbase.client.instanceid").length() == 0) {
      String[] parts = hostOnly.split("-");
      String instanceid = parts[0].trim() + "-" + parts[1].trim();
      conf.set("hbase.client.instanceid", instanceid);
    }

    // Port 9190 selects HTTPThriftClientBuilder unless a builder class is configured. Otherwise
    // AliHBaseThriftClientBuilder is the default.
    if (port == 9190
        && conf.get(ALIHBASE_THRIFT_CLIENT_BUIDLER_CLASS) == null) {
      conf.set(ALIHBASE_THRIFT_CLIENT_BUIDLER_CLASS,
        HTTPThriftClientBuilder.class.getName());
    }
    this.operationTimeout =
        conf.getInt("hbase.client.operation.timeout", 1200000);

    this.connectTimeout =
        conf.getInt("hbase.ipc.client.socket.timeout.connect", 10000);

    String className =
        conf.get(ALIHBASE_THRIFT_CLIENT_BUIDLER_CLASS,
          AliHBaseThriftClientBuilder.class.getName());
    try {
      Class<?> clazz = Class.forName(className);
      Constructor<?> constructor =
          clazz.getDeclaredConstructor(AliHBaseThriftImplFactory.class);
      // Allows a non-public constructor. Any reflection failure is wrapped in an IOException.
      constructor.setAccessible(true);

      this.clientBuilder = (ThriftClientBuilder) constructor.newInstance(this);
    } catch (Exception e) {
      throw new IOException(e);
    }
    this.cuLimit = conf.getInt("hbase.client.cu.limit", -1);
    setCULimit(this.cuLimit);
  }

  @Override
  public synchronized void setCULimit(int cuLimit) {
    this.cuLimit = cuLimit;
    if (cuLimit > 0){
      if (rateLimiter == null){
        rateLimiter = RateLimiter.create(cuLimit);
      } else {
        rateLimiter.setRate(cuLimit);
      }
    }
  }

  /**
   * Blocks until cu permits are free. It returns at once when there is no limiter, the limit is
   * negative or cu is not positive.
   */
  public void acquirePermitInCU(int cu) {
    if (rateLimiter == null || cuLimit < 0 || cu <= 0)
      return;

    rateLimiter.acquire(cu);

  }

  public static class HTTPThriftClientBuilder extends ThriftClientBuilder {

    /**
     * Headers added here are set on every client the builder creates afterwards.
     */
    Map<String, String> customHeader = new HashMap<>();

    public HTTPThriftClientBuilder(AliHBaseThriftImplFactory factory) {
      super(factory);
    }

    public void addCostumHeader(String key, String value) {
      customHeader.put(key, value);
    }

    @Override
    public Pair<THBaseService.Client, TTransport> getClient() throws IOException {
      String url = factory.getHost();
      try {
        final HttpClient pooledClient = factory.getHttpClient();
        // Closing the transport also closes its HttpClient, since getHttpClient builds a new one
        // per client.
        THttpClient httpClient = new THttpClient(url, pooledClient) {
          @Override
          public void close() {
            super.close();
            if (pooledClient instanceof CloseableHttpClient) {
              try {
                ((CloseableHttpClient) pooledClient).close();
              } catch (IOException e) {
                // ignore
              }
            }
          }
        };
        for (Map.Entry<String, String> header : customHeader.entrySet()) {
          httpClient.setCustomHeader(header.getKey(), header.getValue());
        }
        // When both username and password are configured, they are sent as the ACCESSKEYID and
        // ACCESSSIGNATURE headers.
        if (factory.getConf().get("hbase.client.username") != null
            && factory.getConf().get("hbase.client.password") != null) {
          String name = factory.getConf().get("hbase.client.username");
          String password = factory.getConf().get("hbase.client.password");
          httpClient.setCustomHeader("ACCESSKEYID", name);
          httpClient.setCustomHeader("ACCESSSIGNATURE", password);
        }
        httpClient.open();
        TProtocol prot = new TBinaryProtocol(httpClient);
        THBaseService.Client client = new THBaseService.Client(prot);
        return new Pair<THBaseService.Client, TTransport>(client, httpClient);

      } catch (TTransportException e) {
        throw new IOException(e);
      }

    }

  }



  public ThriftClientBuilder getClientBuilder() {
    return clientBuilder;
  }

  public String getHost() {
    return host;
  }


  public static class DelayRetryHandler extends DefaultHttpRequestRetryHandler {

    private long pause;

    public DelayRetryHandler(int retryNum, long pause) {
      // Retries up to retryNum times, even after a request was sent. Interrupted I/O, unknown-host
      // and SSL errors are not retried.
      super(retryNum, true, Arrays.asList(InterruptedIOException.class, UnknownHostException.class,
        SSLException.class));
      this.pause = pause;
    }

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {

      // Only retries sleep. With executionCount 3 the sleep is ConnectionUtils.getPauseTime(pause,
      // 2), which grows with the attempt number. An interrupt ends the sleep and restores the
      // thread's interrupt flag.
      if (executionCount > 1 && pause > 0) {// first failed will return immediately
        try {
          long sleepTime = ConnectionUtils.getPauseTime(pause, executionCount - 1);
          Thread.sleep(sleepTime);
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
        }
      }

      return super.retryRequest(exception, executionCount, context);
    }

    @Override
    protected boolean handleAsIdempotent(final HttpRequest request) {
      // Treating every request as idempotent lets the base handler retry any HTTP method.
      return true;
    }

  }



  /**
   * Builds a new client on each call. The connect timeout comes from the socket connect setting
   * and the socket timeout equals the operation timeout. Retry count and base pause come from
   * hbase.client.retries.number and hbase.client.pause.
   */
  public synchronized HttpClient getHttpClient() {
    int retry =
        conf.getInt("hbase.client.retries.number", 15);
    long pause =
        conf.getLong("hbase.client.pause", 5L);
    HttpClientBuilder builder = HttpClientBuilder.create();

    RequestConfig.Builder requestBuilder = RequestConfig.custom();


    requestBuilder = requestBuilder.setConnectTimeout(connectTimeout);
    requestBuilder = requestBuilder.setSocketTimeout(operationTimeout);

    builder.setRetryHandler(new DelayRetryHandler(retry, pause));
    builder.setDefaultRequestConfig(requestBuilder.build());

    return builder.build();
  }

  @Override
  public AliHBaseAPIProxy getHBaseAPIProxyImpl(TableName tableName) throws IOException {
    // Each proxy gets its own client and transport pair from the builder.
    Pair<THBaseService.Client, TTransport> client = clientBuilder.getClient();
    return new AliHBaseAPIProxyThriftImpl(conf, client.getFirst(), client.getSecond(), tableName,
        this);
  }

  @Override
  public void close() throws IOException {
    // do nothing
  }

  @Override
  public Configuration getConf() {
    return conf;
  }
}
