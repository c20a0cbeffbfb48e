package com.aliyun.ganos.lindorm.rpc.filter

import org.apache.hadoop.hbase.filter.Filter
import org.locationtech.geomesa.index.filters.S2Filter

/**
 * Client side of the server's S2LindormFilter: keeps rows whose S2 index key is in the filter's bounds.
 */
class S2LindormFilter(filter: S2Filter, offset: Int, bytes: Array[Byte])
    extends LindormRowFilter(filter, offset, bytes)

object S2LindormFilter {

  /**
   * @param filter is the S2 filter
   * @param offset is the offset to the index key, pre-computed for convenience
   */
  def apply(filter: S2Filter, offset: Int): S2LindormFilter =
    new S2LindormFilter(filter, offset, LindormRowFilter.toBytes(S2Filter.serializeToBytes(filter), offset))

  def parseFrom(bytes: Array[Byte]): Filter = {
    val filter = S2Filter.deserializeFromBytes(LindormRowFilter.filterBytes(bytes))
    new S2LindormFilter(filter, LindormRowFilter.offset(bytes), bytes)
  }
}
