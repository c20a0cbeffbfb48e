/*
 * Wraps a simple feature whose default geometry is a line string as a trajectory, and expands it
 * back into one point feature per vertex. Per-point attributes are stored on the trajectory as
 * lists under prefixed names. getPoints first maps each non-geometry attribute of the point type
 * to its trajectory list, then walks the line's coordinates in order, taking entry i of each list
 * for coordinate i.
 */
package org.locationtech.geomesa.features

import org.geotools.factory.CommonFactoryFinder
import org.geotools.feature.simple.{SimpleFeatureBuilder, SimpleFeatureImpl}
import org.geotools.geometry.jts.JTSFactoryFinder
import org.locationtech.geomesa.features.types.TrajectoryFeatureType
import org.locationtech.geomesa.utils.geotools.RichSimpleFeatureType._
import org.locationtech.geomesa.utils.geotools.TrajectoryConversions._
import org.locationtech.jts.geom.{Coordinate, LineString}
import org.opengis.feature.`type`.GeometryDescriptor
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}

import scala.collection.mutable.HashMap
import scala.collection.JavaConversions._

class TrajectoryFeature(featureType: TrajectoryFeatureType,
                        id: String,
                        values: Array[AnyRef])
  extends SimpleFeatureImpl(values, featureType, CommonFactoryFinder.getFilterFactory2(null).featureId(id), false) {

  val POINT_ATTIBUTE_PREFIX = "point_"
  /**
   * Rewraps an existing feature with the same ID and attribute values, viewing its type as a
   * trajectory type with the given segment flag.
   */
  def this(feature: SimpleFeature, isSegment: Boolean) {
    this(new TrajectoryFeatureType(feature.getFeatureType,isSegment), feature.getID, feature.getAttributes.toArray)
  }

  // to be consistent with field names in SimpleFeatureType of point entries
  def getPoints(pointSFT: SimpleFeatureType, pointIDField: String, pointTimeField: String): java.util.List[SimpleFeature] = {
    // The first map links a trajectory attribute name to its stored list, and the second links a
    // point attribute name to that trajectory name.
    val pointFieldValues = new HashMap[String, Any]()
    val pointFieldNames = new HashMap[String, String]()
    for (descriptor <- pointSFT.getAttributeDescriptors) {
      // Geometry attributes get no list, because each point's geometry is built from the line's
      // coordinate instead.
      if (!descriptor.isInstanceOf[GeometryDescriptor]) {
        // change ONLY point time field name.
        val pointFieldName = if(descriptor.getLocalName == pointTimeField) featureType.getPointTimesField.get else POINT_ATTIBUTE_PREFIX + descriptor.getLocalName
        // For example, a point type with id, dtg and speed, with dtg as the time field, maps id to
        // point_id, speed to point_speed and dtg to the trajectory's point-times field.
        pointFieldNames.put(descriptor.getLocalName, pointFieldName)
        pointFieldValues.put(pointFieldName, getAttribute(pointFieldName))
      }
    }
    var points = Seq.newBuilder[SimpleFeature]
    // Vertex i pairs with entry i of every list, so each list needs at least as many entries as
    // the line has vertices, or apply(i) throws.
    val coors = getDefaultGeometry.asInstanceOf[LineString].getCoordinates
    var i = 0
    val geometryFactory = JTSFactoryFinder.getGeometryFactory
    val sfBuilder = new SimpleFeatureBuilder(pointSFT)
    for (coor: Coordinate <- coors) {
      val point = geometryFactory.createPoint(coor)
      // Stays empty if the point type has no attribute named pointIDField, and the builder then
      // receives an empty ID.
      var pointID: String = ""
      val values = pointSFT.getAttributeDescriptors.toSeq.map { descriptor =>
        descriptor.getLocalName match {
          case name if name == pointIDField =>
            // The ID entry is both stored as an attribute value and used as the built feature's
            // ID.
            pointID = pointFieldValues(pointFieldNames(name)).asInstanceOf[java.util.List[AnyRef]].apply(i).asInstanceOf[String]; pointID
          case _ if descriptor.isInstanceOf[GeometryDescriptor] => point
          case name => pointFieldValues(pointFieldNames(name)).asInstanceOf[java.util.List[AnyRef]].apply(i)
        }
      }
      points += sfBuilder.buildFeature(pointID, values.toArray)
      i += 1
    }
    points.result.toList
  }
}
