package com.aliyun.ganos.lindorm.rpc.filter

import org.apache.hadoop.hbase.filter.Filter.ReturnCode
import org.apache.hadoop.hbase.filter.{Filter, FilterBase}
import org.apache.hadoop.hbase.{Cell, CellUtil, KeyValue}
import org.locationtech.geomesa.index.api.GeoMesaFeatureIndex
import org.opengis.feature.simple.SimpleFeatureType

/**
 * Client side of the server's CqlTransformFilter: keeps the cells whose feature passes a CQL filter and
 * returns them transformed (see CqlTransform).
 */
class CqlTransformFilter(cql: CqlTransform, bytes: Array[Byte]) extends FilterBase {

  override def filterCell(c: Cell): ReturnCode = {
    val keep = cql.accept(c.getRowArray, c.getRowOffset, c.getRowLength,
      c.getValueArray, c.getValueOffset, c.getValueLength)
    if (keep) ReturnCode.INCLUDE else ReturnCode.SKIP
  }

  override def transformCell(c: Cell): Cell = {
    if (cql.transform.isEmpty) { c } else {
      val value = cql.transformValue(c.getRowArray, c.getRowOffset, c.getRowLength,
        c.getValueArray, c.getValueOffset, c.getValueLength)
      new KeyValue(CellUtil.cloneRow(c), CellUtil.cloneFamily(c), CellUtil.cloneQualifier(c), c.getTimestamp, value)
    }
  }

  override def toByteArray: Array[Byte] = bytes

  override def toString = s"CqlTransformFilter[$cql]"
}

object CqlTransformFilter {

  /**
   * @param sft the feature type
   * @param index the index whose rows are read
   * @param ecql CQL filter on the features, as ECQL text, if any
   * @param transform transform definitions and schema, if any
   */
  def apply(sft: SimpleFeatureType,
            index: GeoMesaFeatureIndex[_, _],
            ecql: Option[String],
            transform: Option[(String, SimpleFeatureType)]): CqlTransformFilter = {
    val cql = CqlTransform(sft, index, ecql, transform)
    new CqlTransformFilter(cql, cql.toBytes)
  }

  def parseFrom(bytes: Array[Byte]): Filter = new CqlTransformFilter(CqlTransform.fromBytes(bytes), bytes)
}
