/*
 * Converts a table descriptor, optionally with split keys, to and from a protobuf message that
 * carries the protobuf magic prefix. It also stores and loads those messages as ZooKeeper znodes.
 * On write, each byte array is first turned into text with Bytes.toStringBinary. On read, the text
 * is turned back into bytes with Bytes.toBytesBinary. setCreateInfoNode and setModifyInfoNode
 * encode a descriptor and then call setDataToZK, which connects through getZkWatcher. The
 * getXxxInfoFromZk methods read a given znode and decode it through toCreateInfo or toModifyInfo.
 */
package com.alibaba.hbase.haclient;

import com.alibaba.hbase.client.AliHBaseConstants;
import com.alibaba.hbase.protobuf.generated.ClusterSwitchProto;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

public class AdminUtil {
  public static final String NODE_PREFIX = "2x";

  /**
   * Returns null when data is null. Otherwise it decodes the message through
   * toCreateInfoStringPair and parses the descriptor text and the split-key texts. A
   * DeserializationException, such as one for a missing magic prefix, is rethrown wrapped in an
   * IOException.
   */
  public static Pair<TableDescriptor, byte[][]> toCreateInfo(byte[] data) throws IOException {
    if (data == null) {
      return null;
    }

    Pair<TableDescriptor, byte[][]> result = new Pair<TableDescriptor, byte[][]>();

    try {
      Pair<String, List<String>> createInfoStringPair = toCreateInfoStringPair(data);
      String tableDescriptorString = createInfoStringPair.getFirst();
      List<String> splitKeyList = createInfoStringPair.getSecond();

      TableDescriptor tableDescriptor = getTableDescriptorFromString(tableDescriptorString);
      byte[][] splitKeys = getSplitKeysFromStringList(splitKeyList);

      result.setFirst(tableDescriptor);
      result.setSecond(splitKeys);
    } catch (DeserializationException e) {
      throw new IOException(e);
    }

    return result;
  }

  /**
   * Bytes.toStringBinary escapes non-printable bytes, so getTableDescriptorFromString and
   * getSplitKeysFromStringList can restore the exact bytes. Null split keys add no entries. A
   * zero-length array also adds none, so both decode back as null.
   */
  public static byte[] toCreateInfoBytes(Pair<TableDescriptor, byte[][]> createInfo) {
    ClusterSwitchProto.CreateInfo.Builder builder = ClusterSwitchProto.CreateInfo.newBuilder();
    byte[] tableDescriptorBytes = TableDescriptorBuilder.toByteArray(createInfo.getFirst());
    builder.setTableDescriptor(Bytes.toStringBinary(tableDescriptorBytes));
    byte[][] splitKeys = createInfo.getSecond();
    if (splitKeys != null) {
      for (int i = 0; i < splitKeys.length; i++) {
        builder.addSplitKeys(Bytes.toStringBinary(splitKeys[i]));
      }
    }
    // The magic prefix is what toCreateInfoStringPair checks with expectPBMagicPrefix before
    // parsing.
    return ProtobufUtil.prependPBMagic(builder.build().toByteArray());
  }

  /**
   * Same as toCreateInfo, for a message that holds only a table descriptor. Null data gives null.
   */
  public static TableDescriptor toModifyInfo(byte[] data) throws IOException {
    if (data == null) {
      return null;
    }

    try {
      String tableDescriptorString = toModifyInfoString(data);
      TableDescriptor tableDescriptor = getTableDescriptorFromString(tableDescriptorString);
      return tableDescriptor;
    } catch (DeserializationException e) {
      throw new IOException(e);
    }
  }

  public static byte[] toModifyInfoBytes(TableDescriptor tableDescriptor) {
    ClusterSwitchProto.ModifyInfo.Builder builder = ClusterSwitchProto.ModifyInfo.newBuilder();
    byte[] tableDescriptorBytes = TableDescriptorBuilder.toByteArray(tableDescriptor);
    builder.setTableDescriptor(Bytes.toStringBinary(tableDescriptorBytes));
    return ProtobufUtil.prependPBMagic(builder.build().toByteArray());
  }

  /**
   * Opens a short-lived watcher on the configuration built for zkCluster and closes it in the
   * finally block. checkExists returns -1 for a missing znode, which gives null instead of an
   * exception.
   */
  public static Pair<TableDescriptor, byte[][]> getCreateInfoFromZk(String zkCluster,
      Configuration conf, String node) throws IOException, KeeperException {
    Configuration createConf = ClusterSwitchUtil.createConfWithConnectKey(zkCluster, conf);
    ZKWatcher zk = new ZKWatcher(createConf, "GetCreateInfo", null, false);

    try {
      if (ZKUtil.checkExists(zk, node) == -1) {
        return null;
      }

      byte[] data = ZKUtil.getDataNoWatch(zk, node, null);
      Pair<TableDescriptor, byte[][]> createInfo = toCreateInfo(data);
      return createInfo;
    } finally {
      if (zk != null) {
        zk.close();
      }
    }
  }

  public static TableDescriptor getModifyInfoFromZk(String zkCluster, Configuration conf,
      String node) throws IOException, KeeperException {
    Configuration modifyConf = ClusterSwitchUtil.createConfWithConnectKey(zkCluster, conf);
    ZKWatcher zk = new ZKWatcher(modifyConf, "GetModifyInfo", null, false);

    try {
      if (ZKUtil.checkExists(zk, node) == -1) {
        return null;
      }

      byte[] data = ZKUtil.getDataNoWatch(zk, node, null);
      TableDescriptor modifyInfo = toModifyInfo(data);
      return modifyInfo;
    } finally {
      if (zk != null) {
        zk.close();
      }
    }
  }

  /**
   * The child name is NODE_PREFIX followed by StrUtil.generateRandomString(5), under the
   * configured create parent node. If that name already exists, setDataToZK overwrites it.
   */
  public static void setCreateInfoNode(Configuration clientConf, TableDescriptor tableDescriptor,
      byte[][] splitKey) throws IOException, KeeperException {
    byte[] data = toCreateInfoBytes(new Pair<TableDescriptor, byte[][]>(tableDescriptor, splitKey));
    String parentNode =
        clientConf.get(ClusterSwitchUtil.ZOOKEEPER_CREATE_NODE,
          ClusterSwitchUtil.ZOOKEEPER_CREATE_NODE_DEFAULT);
    String node = NODE_PREFIX + StrUtil.generateRandomString(5);

    setDataToZK(clientConf, parentNode, node, data);
  }

  public static void setModifyInfoNode(Configuration clientConf, TableDescriptor tableDescriptor)
      throws IOException, KeeperException {
    byte[] data = toModifyInfoBytes(tableDescriptor);
    String parentNode =
        clientConf.get(ClusterSwitchUtil.ZOOKEEPER_MODIFY_NODE,
          ClusterSwitchUtil.ZOOKEEPER_MODIFY_NODE_DEFAULT);
    String node = NODE_PREFIX + StrUtil.generateRandomString(5);

    setDataToZK(clientConf, parentNode, node, data);
  }

  /**
   * Builds the path baseNode/parentNode/node. baseNode comes from haclient.base.node (default
   * /haclient) and the HA cluster ID. The parents are created first because ZooKeeper only creates
   * a znode whose parent exists. An existing data node gets setData instead of create.
   */
  public static void setDataToZK(Configuration clientConf, String parentNode, String node,
      byte[] data) throws IOException, KeeperException {
    ZKWatcher zk = getZkWatcher(clientConf);
    try {
      String baseNode =
          ClusterSwitchUtil.getBaseNode(
            clientConf.get("haclient.base.node", "/haclient"),
            AliHBaseConstants.getHaClusterID(clientConf));
      String createNode = ZNodePaths.joinZNode(baseNode, parentNode);

      ZKUtil.createNodeIfNotExistsNoWatch(zk, baseNode, null, CreateMode.PERSISTENT);
      ZKUtil.createNodeIfNotExistsNoWatch(zk, createNode, null, CreateMode.PERSISTENT);

      String dataNode = ZNodePaths.joinZNode(createNode, node);
      if (ZKUtil.checkExists(zk, dataNode) == -1) {
        ZKUtil.createNodeIfNotExistsNoWatch(zk, dataNode, data, CreateMode.PERSISTENT);
      } else {
        ZKUtil.setData(zk, dataNode, data);
      }
    } finally {
      if (zk != null) {
        zk.close();
      }
    }
  }

  public static ZKWatcher getZkWatcher(Configuration clientConf) throws IOException {
    // hbase.client.endpoint wins when it is not blank; otherwise hbase.zookeeper.quorum is used.
    String endpoint = clientConf.get("hbase.client.endpoint");
    if (StringUtils.isBlank(endpoint)) {
      endpoint = clientConf.get("hbase.zookeeper.quorum");
    }

    // Built from a fresh Configuration, so only the quorum and port set below come from
    // clientConf.
    Configuration conf = new Configuration();
    if (!ClusterSwitchUtil.isValidEndpoint(endpoint)) {
      throw new IOException("HBase ha address " + endpoint
          + " has invalid format, vaild format is hostname:port");
    }
    // For example, the endpoint "zk1:2181" gives quorum "zk1" and client port "2181". The returned
    // watcher is owned by the caller, who must close it.
    conf.set(HConstants.ZOOKEEPER_QUORUM, endpoint.split(":")[0]);
    conf.set(HConstants.ZOOKEEPER_CLIENT_PORT, endpoint.split(":")[1]);
    ZKWatcher zk = new ZKWatcher(conf, "GetData", null, false);

    return zk;
  }

  public static TableDescriptor getTableDescriptorFromString(String tableDescriptorString)
      throws DeserializationException, IOException {
    TableDescriptor tableDescriptor = TableDescriptorBuilder.parseFrom(Bytes.toBytesBinary(tableDescriptorString));
    return tableDescriptor;
  }

  public static byte[][] getSplitKeysFromStringList(List<String> splitKeyList) {
    // An empty list gives null, not a zero-length array, so a table created without split keys
    // reads back with null split keys.
    byte[][] splitKeys = (byte[][]) null;
    if (!splitKeyList.isEmpty()) {
      splitKeys = new byte[splitKeyList.size()][];
      for (int i = 0; i < splitKeyList.size(); i++) {
        splitKeys[i] = Bytes.toBytesBinary((String) splitKeyList.get(i));
      }
    }
    return splitKeys;
  }

  /** Create table info */
  public static Pair<String, List<String>> toCreateInfoStringPair(byte[] data)
      throws DeserializationException, IOException {
    // Throws DeserializationException when the prefix is absent. Parsing then starts after the
    // prefix and covers the rest of the array.
    ProtobufUtil.expectPBMagicPrefix(data);
    int prefixLen = ProtobufUtil.lengthOfPBMagic();
    ClusterSwitchProto.CreateInfo.Builder builder = ClusterSwitchProto.CreateInfo.newBuilder();
    ProtobufUtil.mergeFrom(builder, data, prefixLen, data.length - prefixLen);
    ClusterSwitchProto.CreateInfo createInfo = builder.build();

    String tableDescriptorString = createInfo.getTableDescriptor();
    List<String> splitKeyList = createInfo.getSplitKeysList();

    return new Pair<String, List<String>>(tableDescriptorString, splitKeyList);
  }

  /**
   * Same decoding as toCreateInfoStringPair, for the ModifyInfo message.
   */
  public static String toModifyInfoString(byte[] data) throws DeserializationException, IOException {
    ProtobufUtil.expectPBMagicPrefix(data);
    int prefixLen = ProtobufUtil.lengthOfPBMagic();
    ClusterSwitchProto.ModifyInfo.Builder builder = ClusterSwitchProto.ModifyInfo.newBuilder();
    ProtobufUtil.mergeFrom(builder, data, prefixLen, data.length - prefixLen);
    ClusterSwitchProto.ModifyInfo modifyInfo = builder.build();
    String tableDescriptorString = modifyInfo.getTableDescriptor();
    return tableDescriptorString;
  }
}
