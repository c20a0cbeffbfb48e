package com.aliyun.ganos.lindorm.rpc.filter

import org.apache.hadoop.hbase.filter.Filter
import org.locationtech.geomesa.index.filters.S3Filter

/**
 * Client side of the server's S3LindormFilter: keeps rows whose S3 index key is in the filter's bounds.
 */
class S3LindormFilter(filter: S3Filter, offset: Int, bytes: Array[Byte])
    extends LindormRowFilter(filter, offset, bytes)

object S3LindormFilter {

  /**
   * @param filter is the S3 filter
   * @param offset is the offset to the index key, pre-computed for convenience
   */
  def apply(filter: S3Filter, offset: Int): S3LindormFilter =
    new S3LindormFilter(filter, offset, LindormRowFilter.toBytes(S3Filter.serializeToBytes(filter), offset))

  def parseFrom(bytes: Array[Byte]): Filter = {
    val filter = S3Filter.deserializeFromBytes(LindormRowFilter.filterBytes(bytes))
    new S3LindormFilter(filter, LindormRowFilter.offset(bytes), bytes)
  }
}
