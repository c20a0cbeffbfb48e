/*
 * Defines a simple feature type for trajectories with a segment flag. Whatever the schema holds,
 * its default geometry is a nillable line-string descriptor named geom. Helpers write the point
 * schema spec and the default date field into the type's user data.
 */
package org.locationtech.geomesa.features.types

import java.util.List

import org.geotools.feature.{AttributeTypeBuilder, NameImpl}
import org.geotools.feature.simple.SimpleFeatureTypeImpl
import org.locationtech.jts.geom.LineString
import org.geotools.feature.`type`.GeometryDescriptorImpl
import org.locationtech.geomesa.utils.geotools.RichSimpleFeatureType.RichSimpleFeatureType
import org.locationtech.geomesa.utils.geotools.TrajectoryConversions._

import org.opengis.feature.`type`._
import org.opengis.feature.simple.SimpleFeatureType
import org.opengis.filter.Filter
import org.opengis.util.InternationalString

class TrajectoryFeatureType(name: Name,
                            schema: List[AttributeDescriptor],
                            isAbstract: Boolean,
                            restrictions: List[Filter],
                            superType: AttributeType,
                            description: InternationalString,
                            _isSegment: Boolean)
  extends SimpleFeatureTypeImpl(
    name,
    schema,
    new GeometryDescriptorImpl(
      new AttributeTypeBuilder().binding(classOf[LineString]).buildGeometryType(),
      new NameImpl("geom"), 0, 1, true, null),
    isAbstract,
    restrictions,
    superType,
    description
  ) {
  assert(getGeometryDescriptor.getType.getBinding.isInstanceOf[Class[LineString]])

  /**
   * Stores the point type's spec in user data under the point-schema key.
   */
  def setPointSpec(spec: String): Unit = {
    userData.put("geomesa.point.schema", spec)
  }

  def setDefaultDtgField(): Unit = {
    // Makes the trajectory start-time field, found through the imported trajectory conversions,
    // the date field used for indexing.
    userData.put("geomesa.index.dtg", this.getTrajStartTimeField.get)
  }

  def isSegment: Boolean = {
    _isSegment
  }

  /**
   * Copies the name, descriptors, restrictions, super type and description of an existing type,
   * but swaps its default geometry for the line-string descriptor.
   */
  def this(sft: SimpleFeatureType,
           isSeg: Boolean) {
    this(sft.getName, sft.getAttributeDescriptors, sft.isAbstract(), sft.getRestrictions, sft.getSuper, sft.getDescription, isSeg)
    // User data is copied after construction, so setPointSpec or setDefaultDtgField called later
    // overwrite the copied keys.
    this.userData.putAll(sft.getUserData())
  }
}
