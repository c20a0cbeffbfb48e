/*
 * Holds client settings as string key/value pairs in one map, filled by set calls, by merging a
 * map, or by reading Java properties from a file, an input stream or a classpath resource. The
 * typed getters (int, long, boolean, class and so on) read the stored string and parse it on every
 * call, returning the given default only when the key is absent. Each loader writes into the same
 * map, so later loads and sets overwrite earlier values for the same keys but keep keys they do
 * not mention.
 */
package com.alibaba.lindorm.client;

import com.alibaba.lindorm.client.core.utils.StringUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 配置文件
 *
 * <p/>
 * 不建议多线程同时修改<br/>
 * 主要用于以下场景<br/>
 * 1. 先创建空对象,再通过{@link #loadConfig(String)}或{@link #loadConfig(java.io.InputStream)}读取配置文件<br/>
 * 2. 通过构造函数提供文件名,构造函数会读取文件<br/>
 */
public class LindormClientConfig implements Cloneable {
    private static final Log                                  LOG        = LogFactory
                                                                             .getLog(LindormClientConfig.class);

    /**
     * The single store behind every getter and setter. The typed setters write strings here, and
     * the typed getters parse them back.
     */
    private final HashMap<String, String>                     properties = new HashMap<String, String>();

    protected String                                          configLocation;

    private ClassLoader                                       classLoader;
    {
        // Runs for every constructor, including the copy constructor, so the loader comes from the
        // constructing thread and is never copied from a parent. The class's own loader is used
        // when the thread has none.
        classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            classLoader = LindormClientConfig.class.getClassLoader();
        }
    }

    /**
     * 生成空的配置信息 需要显示设置 namespace,ip
     */
    public LindormClientConfig() {

    }

    /**
     * 使用配置文件生成配置信息
     * 
     * @param file
     * @throws java.io.IOException
     */
    public LindormClientConfig(String file) throws IOException {
        // Fails with an IOException, and no instance is returned, if the file cannot be opened or
        // parsed.
        loadConfig(file);
    }

    public LindormClientConfig(LindormClientConfig parent) {
        // Copies the parent's entries into this object's own map, so later sets on either object
        // do not affect the other.
        this.properties.putAll(parent.properties);
        this.configLocation = parent.configLocation;
    }

    /**
     * 设置用户，和用户密码
     * 
     * @param userName
     * @param password
     * @return
     */
    public LindormClientConfig setUser(String userName, String password) {
        set("lindorm.client.username", userName);
        set("lindorm.client.password", password);
        return this;
    }

    /**
     * 得到用户
     * 
     * @return
     */
    public String getUser() {
        return get("lindorm.client.username");
    }

    /**
     * 设置命名空间
     * 
     * @param namespace
     * @return
     */
    public LindormClientConfig setNamespace(String namespace) {
        set("lindorm.client.namespace", namespace);
        return this;
    }

    /**
     * 得到命名空间
     * 
     * @return
     */
    public String getNamespace() {
        return get("lindorm.client.namespace", null);
    }

    /**
     * 设置连接创建超时时间
     * 
     * @param timeout
     * @return
     */
    public LindormClientConfig setTimeout(int timeout) {
        setInt("lindorm.client.timeout", timeout);
        return this;
    }

    /**
     * 得到创建连接超时时间
     * 
     * @return
     */
    public int getTimeout() {
        // Returns 120000 when the key was never set.
        return getInt("lindorm.client.timeout", 120000);
    }

    /**
     * 设置lindorm seed 地址
     * 
     * @param hostAndport
     * @return
     */
    public LindormClientConfig setSeedServer(String... hostAndport) {
        // The hosts are joined with "," into one value under a single key, so getSeedServer
        // returns that combined string, not the separate parts.
        String hosts = StringUtils.join(",", Arrays.asList(hostAndport));
        set("lindorm.client.seedserver", hosts);
        return this;
    }

    /**
     * 得到lindorm seed
     * 
     * @return
     */
    public String getSeedServer() {
        return get("lindorm.client.seedserver", null);
    }

    /**
     * 设置属性
     * 
     * @param key
     * @param value
     * @return
     */
    public LindormClientConfig set(String key, String value) {
        properties.put(key, value);
        return this;
    }

    /**
     * 删除属性
     * 
     * @param key
     * @return
     */
    public LindormClientConfig remove(String key) {
        properties.remove(key);
        return this;
    }

    public String get(String key) {
        // A key explicitly stored with a null value also yields null, the same result as a missing
        // key.
        if (this.properties.containsKey(key)) {
            return this.properties.get(key);
        }
        return null;
    }

    public String get(String key, String defaultValue) {
        String value = get(key);
        // Falls back to the default both when the key is absent and when it is stored as null.
        if (value == null) {
            value = defaultValue;
        }

        return value;
    }

    public final String getString(String key, String defaultValue) {
        String value = get(key);
        if (value != null) {
            return value;
        }

        return defaultValue;
    }

    public final int getInt(String key, int defaultValue) {
        String value = get(key);
        if (value != null) {
            // Parsing failures are not caught: a stored "abc" throws NumberFormatException and
            // does not fall back to the default. The same holds for the short, long, float and
            // double getters.
            return Integer.parseInt(value);
        }

        return defaultValue;
    }

    public LindormClientConfig setInt(String key, int value) {
        set(key, Integer.toString(value));
        return this;
    }

    public final short getShort(String key, short defaultValue) {
        String value = get(key);
        if (value != null) {
            return Short.parseShort(value);
        }

        return defaultValue;
    }

    public LindormClientConfig setShort(String key, short value) {
        set(key, Short.toString(value));
        return this;
    }

    public final long getLong(String key, long defaultValue) {
        String value = get(key);
        if (value != null) {
            return Long.parseLong(value);
        }

        return defaultValue;
    }

    public LindormClientConfig setLong(String key, long value) {
        set(key, Long.toString(value));
        return this;
    }

    public final float getFloat(String key, float defaultValue) {
        String value = get(key);
        if (value != null) {
            return Float.parseFloat(value);
        }

        return defaultValue;
    }

    public LindormClientConfig setFloat(String key, float value) {
        set(key, Float.toString(value));
        return this;
    }

    public final double getDouble(String key, double defaultValue) {
        String value = get(key);
        if (value != null) {
            return Double.parseDouble(value);
        }

        return defaultValue;
    }

    public LindormClientConfig setDouble(String key, double value) {
        set(key, Double.toString(value));
        return this;
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        if (value != null) {
            // Any stored text other than "true", ignoring case, gives false rather than the
            // default. For example, "yes" returns false.
            return Boolean.parseBoolean(value);
        }

        return defaultValue;
    }

    /**
     * The stored name, or defaultValue when the key is unset, is loaded and initialized through
     * the instance's class loader. Only ClassNotFoundException falls back to defaultClass.
     */
    public final Class<?> getClass(String key, String defaultValue, Class<?> defaultClass) {
        String value = get(key, defaultValue);
        Class<?> clazz = null;
        try {
            clazz = Class.forName(value, true, classLoader);
        } catch (ClassNotFoundException e) {
            clazz = defaultClass;
        }

        return clazz;
    }

    public final Class<?> getClass(String key, String defaultValue)
                                                                   throws ClassNotFoundException {
        String value = get(key, defaultValue);

        return Class.forName(value, true, classLoader);
    }

    public LindormClientConfig setBoolean(String key, boolean value) {
        set(key, Boolean.toString(value));
        return this;
    }

    public LindormClientConfig mergeFromMap(Map<String, String> configs) {
        // A null map is ignored. Each entry overwrites any existing value for the same key.
        if (configs != null) {
            for (Map.Entry<String, String> config : configs.entrySet()) {
                set(config.getKey(), config.getValue());
            }
        }
        return this;
    }

    public final String dumpConfiguration(Set<String> keyToDump) {
        // The emptiness check looks at the whole map before filtering, so a filter that matches
        // nothing still returns the header lines.
        if (properties.isEmpty()) {
            return "No configuration settings stored";
        }

        StringBuilder response = new StringBuilder("Configuration:\n");
        // configLocation is set only by the file loader, so configurations built from sets or
        // resources print "File [null]".
        response.append("File [" + configLocation + "]\n");

        int line = 0;
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            if (keyToDump != null && !keyToDump.contains(entry.getKey())) {
                continue;
            }
            // Separates entries with a newline and adds none after the last one. For example,
            // {a=1} filtered by {a} yields "Configuration:\nFile [null]\na = 1". Entry order
            // follows HashMap iteration and is not fixed.
            if (line > 0) {
                response.append("\n");
            }
            response.append(entry.getKey()).append(" = ");
            response.append(entry.getValue());
            line++;
        }

        return response.toString();
    }

    public final String dumpConfiguration() {
        return dumpConfiguration(null);
    }

    public final Map<String, String> getMap() {
        // Returns a copy, so changes to the result do not reach this configuration.
        return new HashMap<String, String>(properties);
    }

    protected void loadConfig(String file) throws FileNotFoundException, IOException {
        FileInputStream file_stream = new FileInputStream(file);
        try {
            loadConfig(file_stream);
            // Set only after the stream has parsed successfully, so a failed load leaves the
            // previous location in place.
            configLocation = file;
            LOG.info("Successfully loaded configuration file: " + file);
        } finally {
            // Closes the stream on both success and failure. A failed load may still have stored
            // some earlier entries in the map.
            file_stream.close();
        }
    }

    protected void loadConfig(InputStream inputStream) throws IOException {
        Properties props = new Properties();
        props.load(inputStream);
        loadHashMap(props);
    }

    private void loadHashMap(Properties props) {
        // propertyNames also lists keys that come from a Properties defaults table, and
        // getProperty resolves them the same way.
        Enumeration e = props.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            properties.put(key, props.getProperty(key));
        }
    }

    private void addResource(String fileName) throws IOException {
        URL url = classLoader.getResource(fileName);
        // A resource missing from the classpath is skipped with no error and no log message, and
        // configLocation stays unchanged.
        if (url != null) {
            InputStream inputStream = url.openStream();
            try {
                loadConfig(inputStream);
                LOG.info("Successfully loaded configuration file: " + url.getPath());
            } finally {
                inputStream.close();
            }
        }
    }

    public static LindormClientConfig create() throws IOException {
        LindormClientConfig config = new LindormClientConfig();
        // If lindorm-client.properties is not on the classpath, the returned configuration is
        // empty.
        config.addResource("lindorm-client.properties");
        return config;
    }
}
