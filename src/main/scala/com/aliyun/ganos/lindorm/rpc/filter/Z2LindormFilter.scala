package com.aliyun.ganos.lindorm.rpc.filter

import org.apache.hadoop.hbase.filter.Filter
import org.locationtech.geomesa.index.filters.Z2Filter

/**
 * Client side of the server's Z2LindormFilter: keeps rows whose Z2 index key is in the filter's bounds.
 */
class Z2LindormFilter(filter: Z2Filter, offset: Int, bytes: Array[Byte])
    extends LindormRowFilter(filter, offset, bytes)

object Z2LindormFilter {

  /**
   * @param filter is the Z2 filter
   * @param offset is the offset to the index key, pre-computed for convenience
   */
  def apply(filter: Z2Filter, offset: Int): Z2LindormFilter =
    new Z2LindormFilter(filter, offset, LindormRowFilter.toBytes(Z2Filter.serializeToBytes(filter), offset))

  def parseFrom(bytes: Array[Byte]): Filter = {
    val filter = Z2Filter.deserializeFromBytes(LindormRowFilter.filterBytes(bytes))
    new Z2LindormFilter(filter, LindormRowFilter.offset(bytes), bytes)
  }
}
