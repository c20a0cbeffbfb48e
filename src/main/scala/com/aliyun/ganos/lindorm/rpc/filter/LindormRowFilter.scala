package com.aliyun.ganos.lindorm.rpc.filter

import org.apache.hadoop.hbase.Cell
import org.apache.hadoop.hbase.filter.Filter.ReturnCode
import org.apache.hadoop.hbase.filter.FilterBase
import org.locationtech.geomesa.index.filters.RowFilter
import org.locationtech.geomesa.utils.index.ByteArrays

/**
 * Client side of a GeoMesa row filter that the database server runs: an HBase filter whose bytes are the
 * GeoMesa filter's serialized form followed by a 4-byte offset to the index key in the row.
 * GeomesaElementConvertor sends these bytes to the server-side filter of the same simple name in
 * com.aliyun.ganos.lindorm.server.rpc.filter, whose parseFrom reads them.
 */
abstract class LindormRowFilter(filter: RowFilter, offset: Int, bytes: Array[Byte]) extends FilterBase {

  override def filterCell(c: Cell): ReturnCode = {
    // Adding offset skips the row prefix so the filter reads the index key itself.
    if (filter.inBounds(c.getRowArray, c.getRowOffset + offset)) ReturnCode.INCLUDE else ReturnCode.SKIP
  }

  override def toByteArray: Array[Byte] = bytes

  override def toString = s"${getClass.getSimpleName}[$filter]"
}

object LindormRowFilter {

  /**
   * Filter bytes come first, then a four-byte offset: 100 filter bytes give 104 bytes.
   */
  def toBytes(filterBytes: Array[Byte], offset: Int): Array[Byte] = {
    val bytes = Array.ofDim[Byte](filterBytes.length + 4)
    System.arraycopy(filterBytes, 0, bytes, 0, filterBytes.length)
    ByteArrays.writeInt(offset, bytes, filterBytes.length)
    bytes
  }

  def filterBytes(bytes: Array[Byte]): Array[Byte] = bytes.slice(0, bytes.length - 4)

  def offset(bytes: Array[Byte]): Int = ByteArrays.readInt(bytes, bytes.length - 4)
}
