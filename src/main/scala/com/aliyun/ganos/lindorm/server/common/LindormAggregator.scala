package com.aliyun.ganos.lindorm.server.common

import com.alibaba.lindorm.server.KeyValue
import org.locationtech.geomesa.index.iterators.AggregatingScan
import org.locationtech.geomesa.index.iterators.AggregatingScan.RowValue

/**
 * Server side of a GeoMesa aggregating scan: aggregates the features in the cells of the server's scan.
 * Configure it with init (the options of the scan's configure), hand it the cells with setScanner, then
 * call aggregate.
 */
trait LindormAggregator[T <: AggregatingScan.Result] extends AggregatingScan[T] {

  private var scanner: java.util.Iterator[KeyValue] = java.util.Collections.emptyIterator[KeyValue]()

  /**
   * @param scanner the cells to aggregate: the row is an index row, the value a serialized feature
   */
  def setScanner(scanner: java.util.Iterator[KeyValue]): Unit = this.scanner = scanner

  override def hasNextData: Boolean = scanner.hasNext

  override def nextData(): RowValue = {
    val kv = scanner.next()
    val value = kv.getValue
    RowValue(kv.getRowArray, kv.getRowOffset, kv.getRowLength, value, 0, value.length)
  }
}
