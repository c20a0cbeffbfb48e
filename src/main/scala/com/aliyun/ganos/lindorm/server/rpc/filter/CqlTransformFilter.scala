/*
 * Server-side twin of the client CqlTransformFilter: it rebuilds a CqlTransform from the client's
 * bytes, skips KeyValues whose feature fails the CQL filter and replaces the values it keeps with
 * their transformed form. An instance is filled either by parseFrom or by the no-argument
 * constructor followed by readFields; write sends back the same bytes it was built from.
 */
package com.aliyun.ganos.lindorm.server.rpc.filter

import java.io.{DataInput, DataOutput}

import com.alibaba.lindorm.server.KeyValue
import com.alibaba.lindorm.server.filter.Filter.ReturnCode
import com.alibaba.lindorm.server.filter.{Filter, FilterBase}
import com.alibaba.lindorm.server.util.Bytes
import com.aliyun.ganos.lindorm.rpc.filter.CqlTransform

/**
 * Keeps the cells whose feature passes a CQL filter and returns them transformed; the bytes are those of
 * the client's CqlTransformFilter (see CqlTransform).
 */
class CqlTransformFilter extends FilterBase {

  /**
   * Null until the four-argument constructor or readFields sets it; filterKeyValue and transform
   * need it set.
   */
  var cql: CqlTransform = null
  var bytes: Array[Byte] = null

  def this(cql: CqlTransform, bytes: Array[Byte]) = {
    this()
    this.cql = cql
    this.bytes = bytes
  }

  override def filterKeyValue(v: KeyValue): ReturnCode = {
    val value = v.getValue
    // The value array from getValue is handed over whole, from 0 to its length, as the serialized
    // feature.
    if (cql.accept(v.getRowArray, v.getRowOffset, v.getRowLength, value, 0, value.length)) {
      ReturnCode.INCLUDE
    } else {
      ReturnCode.SKIP
    }
  }

  override def transform(v: KeyValue): KeyValue = {
    if (cql.transform.isEmpty) { v } else {
      val value = v.getValue
      v.withValue(cql.transformValue(v.getRowArray, v.getRowOffset, v.getRowLength, value, 0, value.length))
    }
  }

  override def toString = s"CqlTransformFilter[$cql]"

  override def write(out: DataOutput): Unit = Bytes.writeByteArray(out, bytes)

  override def readFields(in: DataInput): Unit = {
    bytes = Bytes.readByteArray(in)
    cql = CqlTransform.fromBytes(bytes)
  }
}

object CqlTransformFilter {

  def parseFrom(pbBytes: Array[Byte]): Filter = new CqlTransformFilter(CqlTransform.fromBytes(pbBytes), pbBytes)
}
