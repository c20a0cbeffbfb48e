package com.aliyun.ganos.lindorm.rpc.filter

import org.apache.hadoop.hbase.filter.Filter
import org.locationtech.geomesa.index.filters.Z3Filter

/**
 * Client side of the server's Z3LindormFilter: keeps rows whose Z3 index key is in the filter's bounds.
 */
class Z3LindormFilter(filter: Z3Filter, offset: Int, bytes: Array[Byte])
    extends LindormRowFilter(filter, offset, bytes)

object Z3LindormFilter {

  /**
   * @param filter is the Z3 filter
   * @param offset is the offset to the index key, pre-computed for convenience
   */
  def apply(filter: Z3Filter, offset: Int): Z3LindormFilter =
    new Z3LindormFilter(filter, offset, LindormRowFilter.toBytes(Z3Filter.serializeToBytes(filter), offset))

  def parseFrom(bytes: Array[Byte]): Filter = {
    val filter = Z3Filter.deserializeFromBytes(LindormRowFilter.filterBytes(bytes))
    new Z3LindormFilter(filter, LindormRowFilter.offset(bytes), bytes)
  }
}
