/*
 * Builds trajectory features from ordered point features: each output feature holds one LineString
 * made from the point coordinates, plus one list column for the point times and one per other
 * point attribute. TrajectoryBuilder derives the trajectory schema from DefaultSettings.TRAJSPEC
 * and the point schema, and records the field names it needs in the type's user data.
 * createTrajFeature later reads those names back. createTrajSegments optionally cuts the point
 * list with TrajectorySplitter, as chosen by a SplitConfigs, and turns each piece into one
 * feature. The builder must be initialised, through the public constructor or init, before any
 * feature is created.
 */
package org.locationtech.geomesa.features.utils

import java.util.Date

import org.locationtech.geomesa.features.TrajectoryFeature
import org.locationtech.geomesa.features.types.TrajectoryFeatureType
import org.locationtech.geomesa.utils.geotools.RichSimpleFeatureType.RichSimpleFeatureType
import org.locationtech.geomesa.utils.geotools.SimpleFeatureTypes
import org.locationtech.geomesa.utils.geotools.TrajectoryConversions._
import org.opengis.feature.`type`.GeometryDescriptor
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}
import org.geotools.geometry.jts.JTSFactoryFinder
import org.locationtech.jts.geom.{Coordinate, Geometry, Point}

import scala.collection.mutable.ArrayBuffer
import collection.JavaConversions._

/**
  * Used to build trajectories from points
  */
class TrajectoryBuilder private {
  /**
   * Base spec for the trajectory schema. addTrajProperties rewrites it, so properties added
   * earlier survive a later rebuild or init call.
   */
  private var trajSpec: String = DefaultSettings.TRAJSPEC
  /**
   * Both stay null until init runs, and every create method dereferences them.
   */
  private var trajFT: TrajectoryFeatureType = _
  private var pointSFT: SimpleFeatureType = _

  /**
    * Constructor for TrajectoryBuilder
    *
    * @param trajTypeName  name of trajectory SFT
    * @param pointSFT      point feature type
    * @param pointTimeField attribute name of time field for points
    * @param pointIDField  attribute name for point ID
    */
  def this(trajTypeName: String, pointSFT: SimpleFeatureType, pointTimeField: String, pointIDField: String, isSegment: Boolean) = {
    this()
    init(trajTypeName, pointSFT, pointTimeField, pointIDField, isSegment)
  }

  /**
   * Can be called again to retarget the builder. The new point schema is combined with the current
   * trajSpec, including any added properties.
   */
  def init(trajTypeName: String, pointSFT: SimpleFeatureType, pointTimeField: String, pointIDField: String, isSegment: Boolean): Unit = {
    this.pointSFT = pointSFT
    buildTrajFeatureType(trajTypeName, pointTimeField, pointIDField, isSegment)
  }

  /**
   * The point time attribute is left out because its values go to point_times. Every other
   * non-geometry attribute becomes a List column in schema order, including the point ID field.
   * createTrajFeature fills values in that same order.
   */
  private def buildTrajFeatureType(typeName: String, pointTimeField: String, pointIDField: String, isSegment: Boolean): Unit = {
    // Append non-geometry, non-time point attributes to trajSpec as list fields
    if (pointSFT == null) throw new NullPointerException("point SimpleFeatureType must be set before building TrajectoryFeatureType")

    // Built fresh from trajSpec on every call, so rebuilding never appends the point_ columns
    // twice.
    var spec = trajSpec
    val pointAttributes = pointSFT.getAttributeDescriptors
    for (attr <- pointAttributes) {
      if (!attr.isInstanceOf[GeometryDescriptor] && attr.getLocalName != pointTimeField) {
        // The binding's toString is like "class java.lang.String". Cutting after the last '.'
        // gives "String", so an attribute "speed" of type Double becomes
        // ",point_speed:List[Double]".
        var attrName = attr.getType.getBinding.toString
        attrName = attrName.substring(attrName.lastIndexOf('.')+1) // get simple name
        spec += ",point_%s:List[%s]".format(attr.getLocalName, attrName)
      }
    }

    val trajFeatureType = new TrajectoryFeatureType(SimpleFeatureTypes.createType(typeName, spec), isSegment)
    trajFeatureType.getUserData.put("geomesa.table.compression.enabled", java.lang.Boolean.TRUE)
    trajFeatureType.getUserData.put("geomesa.table.compression.type", "gz")
    // TRAJSPEC always declares "geom", so this descriptor lookup finds the LineString attribute.
    trajFeatureType.getDescriptor("geom").getUserData.put("precision", "7")

    trajFeatureType.setPointSpec(SimpleFeatureTypes.encodeType(pointSFT)) // keep point spec
    // These user-data entries store the field names that later code reads back through
    // RichSimpleFeatureType. For example, createTrajFeature and createTrajSegments get the point
    // time field this way, and addTrajProperties gets both the time and ID fields.
    trajFeatureType.getUserData.put(SimpleFeatureTypes.Configs.OidField, DefaultSettings.OID_FIELD) // oid
    trajFeatureType.getUserData.put(SimpleFeatureTypes.Configs.TrajStartTimeField, DefaultSettings.START_TIME_FIELD) // traj start time
    trajFeatureType.getUserData.put(SimpleFeatureTypes.Configs.SegIndexField, DefaultSettings.SEGMENT_INDEX_FIELD)
    trajFeatureType.getUserData.put(SimpleFeatureTypes.Configs.TrajPointTimeField, pointTimeField) // point time
    trajFeatureType.getUserData.put(SimpleFeatureTypes.Configs.PointTimesField, DefaultSettings.POINT_TIME_FIELD)
    trajFeatureType.getUserData.put(SimpleFeatureTypes.Configs.TrajPointIDField, pointIDField) // point id

    trajFeatureType.setDefaultDtgField()
    trajFT = trajFeatureType
  }

  def getTrajFeatureType: TrajectoryFeatureType = trajFT

  /**
   * Requires init to have run. propertySpec is one or more comma-separated attribute specs placed
   * just before "*geom". Their values must then follow the four fixed trajectory values, as
   * extraTrajProperties in createTrajSegments.
   */
  def addTrajProperties(propertySpec: String): Unit = {
    if (trajSpec == null) throw new NullPointerException("Trajectory spec not initialized")
    if (trajFT == null) throw new NullPointerException("Trajectory feature type not built")

    val pos = trajSpec.indexOf("*geom")
    // Example: "speed:Double" gives
    // "...,traj_start_time:Date,speed:Double,*geom:LineString:srid=4326,point_times:List[Date]". A
    // second call inserts its fields after the first call's fields, still before geom.
    trajSpec = trajSpec.substring(0, pos) + propertySpec + "," + trajSpec.substring(pos)
    // Rebuilds under the same type name, taking the time field, ID field and segment flag from the
    // type being replaced.
    buildTrajFeatureType(trajFT.getTypeName,
      RichSimpleFeatureType(trajFT).getTrajPointTimeField.get,
      RichSimpleFeatureType(trajFT).getTrajPointIDField.get,
      trajFT.isSegment)
  }

  /**
    * Create a Trajectory from a set of points
    * 
    * @param objectID    trajectory/object id
    * @param points      array of SimpleFeature points
    * @param trajProperties  trajectory level properties
    * @return            a trajectory created from points
    */
  def createTrajFeature(objectID: String, points: java.util.List[SimpleFeature], trajProperties: Array[AnyRef]): TrajectoryFeature = {
    val coords = new Array[Coordinate](points.size)
    val pointTimes = new Array[Date](points.size)
    val pointTimeField = RichSimpleFeatureType(trajFT).getTrajPointTimeField.get
    // One empty array per kept attribute. Prepending reverses their order, but they are all fresh
    // and the same size, so index j still maps to the j-th kept attribute.
    var pointAttrValues = ArrayBuffer[Array[AnyRef]]() // list of arrays
    for (attr <- pointSFT.getAttributeDescriptors) {
      if (!attr.isInstanceOf[GeometryDescriptor] && attr.getLocalName != pointTimeField) {
        pointAttrValues = new Array[AnyRef](points.size) +: pointAttrValues
      }
    }

    var i = 0
    for (point <- points) {
      // Coordinates keep list order, so the LineString runs through the points in the order given.
      coords(i) = point.getDefaultGeometry.asInstanceOf[Point].getCoordinate // get coords to create LineString
      pointTimes(i) = point.getAttribute(pointTimeField).asInstanceOf[Date] // get point times
      var j = 0
      for (attr <- pointSFT.getAttributeDescriptors) {
        // The same attributes as the first loop, in schema order, so each value lands in the list
        // column for its attribute.
        if (!attr.isInstanceOf[GeometryDescriptor] && attr.getLocalName != pointTimeField) {
          // save non-geom, non-time point attributes in list
          pointAttrValues(j)(i) = point.getAttribute(attr.getLocalName)
          j += 1
        }
      }
      i += 1
    }

    val geometryFactory = JTSFactoryFinder.getGeometryFactory
    val geom = geometryFactory.createLineString(coords)

    // trajProperties comes first and is taken as is. Its length and types are not checked here
    // against the schema.
    var values: Array[AnyRef] = trajProperties ++ Array(geom)
    values = values ++ Array(java.util.Arrays.asList(pointTimes: _*))
    // Each per-attribute array becomes a java.util.List so it matches the List column type in the
    // spec.
    values = values ++ pointAttrValues.map(java.util.Arrays.asList(_: _*))
    val trajSF = new TrajectoryFeature(trajFT, objectID, values)
    trajSF
  }

  /**
   * Same as the overload below, with no extra trajectory properties.
   */
  def createTrajSegments(objectID: String, points: java.util.List[SimpleFeature], splitConfigs: SplitConfigs): java.util.List[SimpleFeature] = {
    createTrajSegments(objectID, points, splitConfigs, Array[AnyRef]())
  }

  def createTrajSegments(objectID: String, points: java.util.List[SimpleFeature], splitConfigs: SplitConfigs, extraTrajProperties: Array[AnyRef]): java.util.List[SimpleFeature] = {
    // The trajectory start time is the first point's time. An empty list throws here, before any
    // splitting.
    val dtgField = RichSimpleFeatureType(trajFT).getTrajPointTimeField.get
    val trajectoryStartTime: Date = points.head.getAttribute(dtgField).asInstanceOf[Date]

    splitConfigs.getType match {
      case SplitConfigs.NO_SPLIT =>
        // -1 marks the whole, unsplit trajectory. Its seg_start_time equals traj_start_time.
        val wholeTrajSegmentIndex = -1
        val trajProperties = Array(objectID, wholeTrajSegmentIndex.asInstanceOf[AnyRef], trajectoryStartTime, trajectoryStartTime) ++ extraTrajProperties
        Seq[SimpleFeature](createTrajFeature(objectID, points, trajProperties))
      // Each piece keeps the overall trajectory start time in traj_start_time, and takes its own
      // first point's time as seg_start_time.
      case _ => val splitted: Seq[java.util.List[SimpleFeature]] = TrajectorySplitter.split(points, splitConfigs)
        splitted.map(subPoints => {
          val segmentStartTime: Date = subPoints.head.getAttribute(dtgField).asInstanceOf[Date]
          // seg_num is the piece's index in the split result, found by indexOf on the list of
          // pieces.
          val trajProperties = Array(objectID, splitted.indexOf(subPoints).asInstanceOf[AnyRef], segmentStartTime, trajectoryStartTime) ++ extraTrajProperties
          createTrajFeature(objectID, subPoints, trajProperties)
        })
    }
  }
}

object TrajectoryUtils {
  /**
    * Get PointFeatureType info from a TrajectoryFeatureType user data stored under the point schema key
    *
    * @param trajFeatureType  TrajectoryFeatureType
    * @return PointFeatureType
    */
  def getPointSFT(trajFeatureType: SimpleFeatureType, pointTypeName: String): SimpleFeatureType = {
    // Rebuilds the point schema from the encoded spec stored in the trajectory type's user data.
    // It gives that schema the same compression and "geom" precision settings that
    // buildTrajFeatureType puts on the trajectory type.
    if (trajFeatureType == null) throw new NullPointerException("Null pointer to trajectory feature type")

    val pointSpec = trajFeatureType.getUserData.get(SimpleFeatureTypes.Configs.PointSchema).asInstanceOf[String]
    if (pointSpec == null) throw new NotImplementedError("Point SimpleFeatureType missed in " + trajFeatureType.getTypeName)
    val pointSFT = SimpleFeatureTypes.createType(pointTypeName, pointSpec)
    pointSFT.getUserData.put("geomesa.table.compression.enabled", java.lang.Boolean.TRUE)
    pointSFT.getUserData.put("geomesa.table.compression.type", "gz")
    // getDescriptor returns null when the point spec has no attribute named "geom", and this call
    // then throws.
    pointSFT.getDescriptor("geom").getUserData.put("precision", "7")
    pointSFT
  }
}

/**
 * Shared defaults. The four *_FIELD names must match attribute names in TRAJSPEC.
 */
object DefaultSettings {
  val TRAJSPEC = "object_id:String,seg_num:Integer,seg_start_time:Date,traj_start_time:Date,*geom:LineString:srid=4326,point_times:List[Date]"
  val OID_FIELD = "object_id"
  val START_TIME_FIELD = "traj_start_time"
  val SEGMENT_INDEX_FIELD = "seg_num"
  val POINT_TIME_FIELD = "point_times"
  /**
   * The sphere radius used by calcPointDist. With 6378.137, distances and BY_DISTANCE thresholds
   * are in kilometres.
   */
  val EARTH_RADIUS = 6378.137
}

class SplitConfigs(splitType: Int, params: Array[Any]) {

  /**
   * Validation runs in the constructor, so a bad SplitConfigs cannot be built. A splitType outside
   * the match cases throws a MatchError.
   */
  val _params = setParams(params.toSeq)
  def getType: Int = splitType

  def setParams(params: Seq[Any]): Seq[Any] = {
    splitType match {
      // Type checks test the boxed runtime class. For BY_DISTANCE, Array(5) is rejected while
      // Array(5.0) passes. For BY_DURATION, the duration must be a Long such as 3600000L, followed
      // by the time field name.
      case SplitConfigs.NO_SPLIT => if (params.nonEmpty) throw new IllegalArgumentException("NO_SPLIT method requires no parameter")
      case SplitConfigs.BY_DISTANCE => if (params.size == 1) {
        if (!params.head.isInstanceOf[Double]) throw new IllegalArgumentException(s"Distance should be Double, but got ${params.head.getClass}")
      } else throw new IllegalArgumentException(s"BY_INSTANCE method requires one parameter, but got ${params.size}")
      case SplitConfigs.BY_DURATION => if (params.size == 2) {
        if (!params.head.isInstanceOf[Long]) throw new IllegalArgumentException(s"Duration (first parameter) should be Long, but got ${params.head.getClass}")
        if (!params.last.isInstanceOf[String]) throw new IllegalArgumentException(s"dtgField (second parameter) should be String, but got ${params.tail.getClass}")
      } else throw new IllegalArgumentException(s"BY_DURATION method requires 2 parameters, but got ${params.size}")
      case SplitConfigs.BY_ANGLE => if (params.size == 2) {
        if (!params.head.isInstanceOf[Double]) throw new IllegalArgumentException(s"Longitude threshold (first parameter) should be Double, but got ${params.head.getClass}")
        if (!params.last.isInstanceOf[Double]) throw new IllegalArgumentException(s"Latitude threshold (second parameter) should be Double, but got ${params.last.getClass}")
      } else throw new IllegalArgumentException(s"BY_ANGLE method requires 2 parameters, but got ${params.size}")
      case SplitConfigs.BY_COUNT => if (params.size == 1) {
        if (!params.head.isInstanceOf[Int]) throw new IllegalArgumentException(s"Number of points in a segment should be Int, but got ${params.head.getClass}")
      } else throw new IllegalArgumentException(s"BY_COUNT method requires one parameter, but got ${params.size}")
    }
    params
  }

  /**
   * Only NO_SPLIT can have empty params after validation, and split never calls getParams for
   * NO_SPLIT.
   */
  def getParams: Seq[Any] = if (!_params.isEmpty) _params
  else throw new UnsupportedOperationException("Parameter not set. Should call setParam first")
}

object SplitConfigs {
  val NO_SPLIT = 0
  val BY_DURATION = 1
  val BY_DISTANCE = 2
  val BY_ANGLE = 3
  val BY_COUNT = 4
}

object TrajectorySplitter {

  /**
   * Dispatches on the config type. For BY_DURATION the time field comes from the config, not from
   * the builder's schema.
   */
  def split(points: java.util.List[SimpleFeature], splitMethod: SplitConfigs): Seq[java.util.List[SimpleFeature]] = splitMethod.getType match {
    case SplitConfigs.NO_SPLIT => Seq(points)
    case SplitConfigs.BY_DURATION => {
      val params = splitMethod.getParams
      splitByDuration(points, params.last.asInstanceOf[String], params.head.asInstanceOf[Long])
    }
    case SplitConfigs.BY_DISTANCE => splitByDistance(points, splitMethod.getParams.head.asInstanceOf[Double])
    case SplitConfigs.BY_ANGLE => {
      val params = splitMethod.getParams
      splitByAngle(points, params.head.asInstanceOf[Double], params.last.asInstanceOf[Double])
    }
    case SplitConfigs.BY_COUNT => splitByPointCount(points, splitMethod.getParams.head.asInstanceOf[Int])
  }

  /**
    * Split a trajectory into segments by time duration
    *
    * @param points   a list of points
    * @param duration time interval for splitting by duration
    * @return         Seq[java.util.List[SimpleFeature]]
    */
  def splitByDuration(points: java.util.List[SimpleFeature], dtgField: String, duration: Long): Seq[java.util.List[SimpleFeature]] = {
    // Every piece except possibly the last ends where a point's bin number differs from the
    // current bin. A single-point piece is doubled.
    if (points.isEmpty) throw new IllegalArgumentException("empty point list")
    if (!points.head.getDefaultGeometry.isInstanceOf[Point]) throw new IllegalArgumentException("should pass in point list to Splitter")
    var left: Int = 0
    var right: Int = points.size
    // Bins are fixed windows of the epoch-millisecond time, floor(time / duration). Example: with
    // duration 3600000, times 00:10, 00:50 and 01:20 fall in bins 0, 0 and 1, giving [p0,p1] and
    // [p2,p2].
    var curr = (points.head.getAttribute(dtgField).asInstanceOf[Date].getTime / duration).toInt
    val splitted = Seq.newBuilder[java.util.List[SimpleFeature]]
    if (curr == (points.last.getAttribute(dtgField).asInstanceOf[Date].getTime / duration).toInt) Seq(points)

    var idx = 0
    for (point <- points) {
      val binNum: Int = (point.getAttribute(dtgField).asInstanceOf[Date].getTime / duration).toInt
      // Any bin change starts a new piece, including a return to an earlier bin. Point order is
      // not checked.
      if (binNum != curr) {
        right = idx
        // a single point is duplicated to keep at least two points per segment
        val sub: java.util.List[SimpleFeature] = if (right - left > 1) points.slice(left, right) else points.slice(left, right) ++ points.slice(left, right)
        splitted += sub
        left = right
        curr = binNum
      }
      idx += 1
    }
    // The last piece always runs to the end of the list, so every point lands in exactly one
    // piece.
    right = points.size
    val sub: java.util.List[SimpleFeature] = if (right - left > 1) points.slice(left, right) else points.slice(left, right) ++ points.slice(left, right)
    splitted += sub
    splitted.result()
  }

  /**
    * Split a trajectory into several by distance
    *
    * @param points   an array of points
    * @param distance split distance
    * @return         Seq[java.util.List[SimpleFeature]]
    */
  def splitByDistance(points: java.util.List[SimpleFeature], distance: Double): Seq[java.util.List[SimpleFeature]] = {
    if (points.isEmpty) throw new IllegalArgumentException("empty point list")
    if (!points.head.getDefaultGeometry.isInstanceOf[Point]) throw new IllegalArgumentException("should pass in point list to Splitter")
    // A single point is returned as is, without duplication.
    if (points.size == 1) return Seq(points)
    val splitted = Seq.newBuilder[java.util.List[SimpleFeature]]

    var left: Int = 0
    var right: Int = points.size
    var curr = points.head
    var idx: Int = 0
    for (point: SimpleFeature <- points) {
      // curr is the previous point, and on the first pass the point itself (distance 0). So a
      // split happens only where the gap between consecutive points exceeds the threshold.
      val dist = calcPointDist(point.getDefaultGeometry.asInstanceOf[Point], curr.getDefaultGeometry.asInstanceOf[Point])
      if (dist - distance > 0) {
        right = idx
        // a single point is duplicated to keep at least two points per segment
        val sub: java.util.List[SimpleFeature] = if (right - left > 1) points.slice(left, right) else points.slice(left, right) ++ points.slice(left, right)
        splitted += sub
        // The point past the gap starts the next piece. Example: gaps of 1, 5 and 1 km with
        // threshold 2 give [p0,p1] and [p2,p3].
        left = right
      }
      curr = point
      idx += 1
    }
    right = points.size
    val sub: java.util.List[SimpleFeature] = if (right - left > 1) points.slice(left, right) else points.slice(left, right) ++ points.slice(left, right)
    splitted += sub
    splitted.result()
  }

  /**
    * Calculate distance from point1 to point2
    *
    * @param p1 first point
    * @param p2 second point
    * @return   distance
    */
  private def calcPointDist(p1: Point, p2: Point): Double = {
    // X is read as longitude and Y as latitude, both in degrees.
    val lon1 = p1.getCoordinate.getX
    val lat1 = p1.getCoordinate.getY
    val lon2 = p2.getCoordinate.getX
    val lat2 = p2.getCoordinate.getY

    val b = toRad(lon1) - toRad(lon2)
    val radLat1 = toRad(lat1)
    val radLat2 = toRad(lat2)
    val a = radLat1 - radLat2
    // Haversine formula. s is the central angle in radians, and multiplying by the radius gives
    // the great-circle distance.
    val s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)))
    s * DefaultSettings.EARTH_RADIUS
  }

  private def toRad(d: Double) = d * Math.PI / 180

  /**
    * Split a trajectory into several by a step size. A single remaining point is duplicated into its own segment
    *
    * @param points an array of points
    * @param step   number of points of a segment
    * @return       Seq[java.util.List[SimpleFeature]]
    */
  def splitByPointCount(points: java.util.List[SimpleFeature], step: Int): Seq[java.util.List[SimpleFeature]] = {
    if (points.isEmpty) throw new IllegalArgumentException("empty point list")
    if (!points.head.getDefaultGeometry.isInstanceOf[Point]) throw new IllegalArgumentException("should pass in point list to Splitter")
    // Lists no longer than step come back whole, even a single point.
    if (points.size <= step) return Seq(points)
    // Example: 7 points with step 3 gives i = 0..2 and ranges [0,3), [3,6) and [6,7). The last
    // range holds one point and is doubled.
    for (i <- 0 to (points.size - 1) / step) yield {
      val left = Math.max(i * step, 0)
      val right = Math.min(points.size, (i + 1) * step)
      val sub: java.util.List[SimpleFeature] = if (right - left > 1) points.slice(left, right) else points.slice(left, right) ++ points.slice(left, right)
      sub
    }
  }

  /**
    * Split a trajectory into several by longitude and latitude threshold
    *
    * @param points an array of points
    * @param thetaX threshold for longitude
    * @param thetaY threshold for latitude
    * @return       Seq[java.util.List[SimpleFeature]]
    */
  def splitByAngle(points: java.util.List[SimpleFeature], thetaX: Double, thetaY: Double): Seq[java.util.List[SimpleFeature]] = {
    if (points.isEmpty) throw new IllegalArgumentException("empty point list")
    if (!points.head.getDefaultGeometry.isInstanceOf[Point]) throw new IllegalArgumentException("should pass in point list to Splitter")
    // A single point is returned as is, without duplication.
    if (points.size == 1) return Seq(points)
    val splitted = Seq.newBuilder[java.util.List[SimpleFeature]]

    var left: Int = 0
    var right: Int = points.size
    // Unlike splitByDistance, curr moves only when a split happens. Each point is compared with
    // the first point of its current piece, so slow drift still splits once it passes a threshold.
    var curr = points.head.getDefaultGeometry.asInstanceOf[Point]
    var idx: Int = 0
    for (point: SimpleFeature <- points) {
      val p = point.getDefaultGeometry.asInstanceOf[Point]
      // Differences are taken in raw coordinate units. A piece breaks when either the X gap
      // exceeds thetaX or the Y gap exceeds thetaY.
      if ((Math.abs(p.getX - curr.getX) > thetaX) || ((Math.abs(p.getY - curr.getY) > thetaY))) {
        right = idx
        // a single point is duplicated to keep at least two points per segment
        val sub: java.util.List[SimpleFeature] = if (right - left > 1) points.slice(left, right) else points.slice(left, right) ++ points.slice(left, right)
        splitted += sub
        left = right
        curr = p
      }
      idx += 1
    }
    right = points.size
    val sub: java.util.List[SimpleFeature] = if (right - left > 1) points.slice(left, right) else points.slice(left, right) ++ points.slice(left, right)
    splitted += sub
    splitted.result
  }
}
