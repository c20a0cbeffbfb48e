/*
 * Server-side Z3 row filter whose bytes are a serialized Z3Filter followed by a four-byte offset,
 * the layout apply builds. A KeyValue is kept when the Z3 key found that many bytes into its row
 * lies within the filter's bounds. parseFrom goes through a size-bounded Caffeine cache keyed by
 * those bytes, so a filter that arrives again is not deserialized again; readFields splits the
 * bytes itself.
 */
package com.aliyun.ganos.lindorm.server.rpc.filter

import java.io.{DataInput, DataOutput}

import com.alibaba.lindorm.server.KeyValue
import com.alibaba.lindorm.server.filter.Filter.ReturnCode
import com.alibaba.lindorm.server.filter.{Filter, FilterBase}
import com.alibaba.lindorm.server.util.Bytes
import com.github.benmanes.caffeine.cache.{CacheLoader, Caffeine}
import com.typesafe.scalalogging.StrictLogging
import org.locationtech.geomesa.index.ZFilterCacheSize
import org.locationtech.geomesa.index.filters.Z3Filter
import org.locationtech.geomesa.utils.cache.ByteArrayCacheKey
import org.locationtech.geomesa.utils.index.ByteArrays

class Z3LindormFilter extends FilterBase {

  var filter: Z3Filter = null
  var offset: Int = 0
  var bytes: Array[Byte] = null

  def this(filter: Z3Filter, offset: Int, bytes: Array[Byte]) = {
    this()
    this.filter = filter
    this.offset = offset
    this.bytes = bytes
  }

  override def filterKeyValue(v: KeyValue): ReturnCode = {
    if (filter.inBounds(v.getRowArray, v.getRowOffset + offset)) ReturnCode.INCLUDE else ReturnCode.SKIP
  }

  override def toString = s"Z3LindormFilter[$filter]"

  override def write(out: DataOutput): Unit = {
    Bytes.writeByteArray(out, bytes)
  }

  override def readFields(in: DataInput): Unit = {
    bytes = Bytes.readByteArray(in)
    // The last four bytes are the offset: 104 bytes give filter bytes 0 to 99, and the offset is
    // read from bytes 100 to 103.
    filter = Z3Filter.deserializeFromBytes(bytes.slice(0, bytes.length - 4))
    offset = ByteArrays.readInt(bytes, bytes.length - 4)
  }
}

object Z3LindormFilter extends StrictLogging {

  val Priority: Int = 20

  /**
   * The cache is bounded by GeoMesa's ZFilterCacheSize setting; on a miss the loader below builds
   * the filter and offset from the key's bytes.
   */
  private val cache = Caffeine.newBuilder().maximumSize(ZFilterCacheSize.toInt.get)
    .build[ByteArrayCacheKey, (Z3Filter, Int)](new CacheLoader[ByteArrayCacheKey, (Z3Filter, Int)] {
    override def load(k: ByteArrayCacheKey): (Z3Filter, Int) = {
      val filter = Z3Filter.deserializeFromBytes(k.bytes)
      val offset = ByteArrays.readInt(k.bytes, k.bytes.length - 4)
      logger.trace(s"Deserialized $offset:$filter")
      (filter, offset)
    }
  })

  /**
    * Create a new filter
    *
    * @param filter is the Z3 filter
    * @param offset is the offset to the index key, pre-computed for convenience
    */
  def apply(filter: Z3Filter, offset: Int): Z3LindormFilter = {
    val filterBytes = Z3Filter.serializeToBytes(filter)
    val bytes = Array.ofDim[Byte](filterBytes.length + 4)
    System.arraycopy(filterBytes, 0, bytes, 0, filterBytes.length)
    ByteArrays.writeInt(offset, bytes, filterBytes.length)
    new Z3LindormFilter(filter, offset, bytes)
  }

  def parseFrom(pbBytes: Array[Byte]): Filter = {
    // The whole byte array is wrapped as the key, so equal bytes from separate requests share one
    // cached entry.
    val (filter, offset) = cache.get(new ByteArrayCacheKey(pbBytes))
    new Z3LindormFilter(filter, offset, pbBytes)
  }
}
