// Stand-in for SingleRowIndexKeyValue of the modified GeoMesa that the spatial files were written against:
// no GeoMesa release has it. It maps its 9 arguments onto GeoMesa 3.1.0's 7-argument SingleRowKeyValue.
package org.locationtech.geomesa.index.api

object SingleRowIndexKeyValue {

  /**
   * @param row full row: shard, key and feature id
   * @param indexKey the row without the feature id (not kept: the row holds it)
   * @param indexName name of the index that made the key (not kept)
   */
  def apply[T](row: Array[Byte],
               indexKey: Array[Byte],
               sharing: Array[Byte],
               shard: Array[Byte],
               key: T,
               tier: Array[Byte],
               id: Array[Byte],
               values: Seq[KeyValue],
               indexName: String): SingleRowKeyValue[T] =
    SingleRowKeyValue(row, sharing, shard, key, tier, id, values)
}
