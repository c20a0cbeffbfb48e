package com.aliyun.ganos.lindorm.rpc.filter

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataInputStream, DataOutputStream}
import java.nio.charset.StandardCharsets

import org.locationtech.geomesa.features.SerializationOption.SerializationOptions
import org.locationtech.geomesa.features.kryo.{KryoBufferSimpleFeature, KryoFeatureSerializer}
import org.locationtech.geomesa.index.api.GeoMesaFeatureIndex
import org.locationtech.geomesa.index.iterators.IteratorCache
import org.locationtech.geomesa.utils.geotools.SimpleFeatureTypes
import org.opengis.feature.simple.SimpleFeatureType
import org.opengis.filter.Filter

/**
 * What a CqlTransformFilter carries, on the client and on the server: the feature type, the index whose rows
 * are read, an optional CQL filter and an optional transform. A cell's value is the feature serialized by
 * GeoMesa's Kryo serializer without its id; the id is read from the row by the index.
 *
 * @param spec the feature type spec with its user data
 * @param identifier the index identifier
 * @param ecql the CQL filter as ECQL text, empty for none
 * @param definitions the transform definitions, empty for none
 * @param transformSpec the spec of the transformed type, empty for none
 */
class CqlTransform(spec: String, identifier: String, ecql: String, definitions: String, transformSpec: String) {

  val sft: SimpleFeatureType = IteratorCache.sft(spec)
  val index: GeoMesaFeatureIndex[_, _] = IteratorCache.index(sft, spec, identifier)
  val filter: Option[Filter] = if (ecql.isEmpty) { None } else { Some(IteratorCache.filter(sft, spec, ecql)) }
  val transform: Option[(String, SimpleFeatureType)] =
    if (definitions.isEmpty) { None } else { Some((definitions, IteratorCache.sft(transformSpec))) }

  // reused for every cell, so an instance serves one scan at a time
  private val feature: KryoBufferSimpleFeature = {
    val sf = KryoFeatureSerializer(sft, SerializationOptions.withoutId).getReusableFeature
    sf.setIdParser((row: Array[Byte], offset: Int, length: Int) => index.getIdFromRow(row, offset, length, sf))
    transform.foreach { case (d, schema) => sf.setTransforms(d, schema) }
    sf
  }

  /**
   * Whether the feature of a cell passes the filter; every cell passes without one.
   */
  def accept(row: Array[Byte], rowOffset: Int, rowLength: Int,
             value: Array[Byte], valueOffset: Int, valueLength: Int): Boolean = filter.forall { f =>
    load(row, rowOffset, rowLength, value, valueOffset, valueLength)
    f.evaluate(feature)
  }

  /**
   * The value of a cell with the transform applied; the value itself without a transform.
   */
  def transformValue(row: Array[Byte], rowOffset: Int, rowLength: Int,
                     value: Array[Byte], valueOffset: Int, valueLength: Int): Array[Byte] = {
    if (transform.isEmpty) {
      java.util.Arrays.copyOfRange(value, valueOffset, valueOffset + valueLength)
    } else {
      load(row, rowOffset, rowLength, value, valueOffset, valueLength)
      feature.transform()
    }
  }

  private def load(row: Array[Byte], rowOffset: Int, rowLength: Int,
                   value: Array[Byte], valueOffset: Int, valueLength: Int): Unit = {
    feature.setIdBuffer(row, rowOffset, rowLength)
    feature.setBuffer(value, valueOffset, valueLength)
  }

  /**
   * The five strings, each as an int length and UTF-8 bytes.
   */
  def toBytes: Array[Byte] = {
    val bytes = new ByteArrayOutputStream()
    val out = new DataOutputStream(bytes)
    Seq(spec, identifier, ecql, definitions, transformSpec).foreach { s =>
      val b = s.getBytes(StandardCharsets.UTF_8)
      out.writeInt(b.length)
      out.write(b)
    }
    out.flush()
    bytes.toByteArray
  }

  override def toString: String = s"CqlTransform[$identifier, ${if (ecql.isEmpty) "INCLUDE" else ecql}, $definitions]"
}

object CqlTransform {

  /**
   * @param sft the feature type
   * @param index the index whose rows are read
   * @param ecql CQL filter on the features, as ECQL text, if any
   * @param transform transform definitions and the transformed type, if any
   */
  def apply(sft: SimpleFeatureType,
            index: GeoMesaFeatureIndex[_, _],
            ecql: Option[String],
            transform: Option[(String, SimpleFeatureType)]): CqlTransform =
    new CqlTransform(SimpleFeatureTypes.encodeType(sft, includeUserData = true), index.identifier,
      ecql.getOrElse(""), transform.map(_._1).getOrElse(""),
      transform.map(t => SimpleFeatureTypes.encodeType(t._2, includeUserData = true)).getOrElse(""))

  def fromBytes(bytes: Array[Byte]): CqlTransform = {
    val in = new DataInputStream(new ByteArrayInputStream(bytes))
    def read(): String = {
      val b = Array.ofDim[Byte](in.readInt())
      in.readFully(b)
      new String(b, StandardCharsets.UTF_8)
    }
    new CqlTransform(read(), read(), read(), read(), read())
  }
}
