/*
 * Checks that TrajectoryBuilder turns point features into trajectory segment features and back.
 * One test splits five points by count and checks each segment's object id, number, start times,
 * line coordinates and the points rebuilt by getPoints. The other adds a custom property and
 * checks the trajectory type's attribute order, the property's value, and a date-valued point
 * attribute carried as a per-point list.
 */
package org.locationtech.geomesa.features.utils

import java.util.Date

import org.junit.Assert._
import org.junit.Test
import org.locationtech.geomesa.features.{ScalaSimpleFeature, TrajectoryFeature}
import org.locationtech.geomesa.utils.geotools.SimpleFeatureTypes
import org.locationtech.jts.geom.{LineString, Point}
import org.opengis.feature.simple.SimpleFeature

import scala.collection.JavaConverters._

class TrajectoryBuilderTest {

  /**
   * pid is later passed to the builder as the point id field and dtg as the time field.
   */
  private val pointSft = SimpleFeatureTypes.createType("point", "pid:String,speed:Double,dtg:Date,*geom:Point:srid=4326")

  private val points: java.util.List[SimpleFeature] = (0 until 5).map { i =>
    // Point i has id and pid "p$i", speed 10*i, a time i minutes past the hour and position (i,
    // 2i), so every expected value follows from the index alone: p3, for example, has speed 30.0
    // at POINT (3 6).
    ScalaSimpleFeature.create(pointSft, s"p$i", s"p$i", 10.0 * i, s"2020-01-01T00:0$i:00.000Z", s"POINT ($i ${i * 2})")
      .asInstanceOf[SimpleFeature]
  }.asJava

  /** D1: five points split by count 2 give three segments whose points come back unchanged. */
  @Test
  def buildsAndSplitsTrajectories(): Unit = {
    val builder = new TrajectoryBuilder("traj", pointSft, "dtg", "pid", false)
    // BY_COUNT with 2 groups the five points as {0,1}, {2,3} and {4}, hence three segments.
    val segments = builder.createTrajSegments("car1", points, new SplitConfigs(SplitConfigs.BY_COUNT, Array(2))).asScala
    assertEquals(3, segments.size)
    // the last single point is doubled to keep two points a segment
    val expected = Seq(Seq(0, 1), Seq(2, 3), Seq(4, 4))
    segments.zip(expected).zipWithIndex.foreach { case ((segment, indices), n) =>
      val traj = segment.asInstanceOf[TrajectoryFeature]
      assertEquals("car1", traj.getAttribute("object_id"))
      // seg_num follows the segment order, starting at 0.
      assertEquals(n, traj.getAttribute("seg_num"))
      assertEquals(points.get(indices.head).getAttribute("dtg"), traj.getAttribute("seg_start_time"))
      // Unlike seg_start_time, traj_start_time is the first point's time on every segment.
      assertEquals(points.get(0).getAttribute("dtg"), traj.getAttribute("traj_start_time"))
      val line = traj.getDefaultGeometry.asInstanceOf[LineString]
      assertEquals(indices.map(i => (i.toDouble, i * 2.0)), line.getCoordinates.toSeq.map(c => (c.x, c.y)))
      // The rebuilt points take their ids from pid, so the doubled last point comes back as "p4"
      // twice.
      val back = traj.getPoints(pointSft, "pid", "dtg").asScala
      assertEquals(indices.map(i => s"p$i"), back.map(_.getID))
      back.zip(indices).foreach { case (p, i) =>
        val original = points.get(i)
        assertEquals(original.getAttribute("speed"), p.getAttribute("speed"))
        assertEquals(original.getAttribute("dtg").asInstanceOf[Date], p.getAttribute("dtg"))
        assertEquals(original.getDefaultGeometry.asInstanceOf[Point].getCoordinate,
          p.getDefaultGeometry.asInstanceOf[Point].getCoordinate)
      }
    }
  }

  /** D1: added trajectory properties, and a point attribute whose values equal the point times. */
  @Test
  def addedPropertiesAndTimeValuedAttributes(): Unit = {
    // recv is given the same instant as dtg for each point.
    val sft = SimpleFeatureTypes.createType("point2", "pid:String,recv:Date,dtg:Date,*geom:Point:srid=4326")
    val pts = (0 until 2).map { i =>
      val time = s"2020-01-01T00:0$i:00.000Z"
      ScalaSimpleFeature.create(sft, s"q$i", s"q$i", time, time, s"POINT ($i $i)").asInstanceOf[SimpleFeature]
    }.asJava
    val builder = new TrajectoryBuilder("traj", sft, "dtg", "pid", false)
    builder.addTrajProperties("driver:String")
    // The expected order is the fixed trajectory fields, then the added property, then geometry
    // and point_times, then a point_ list for pid and recv.
    assertEquals(Seq("object_id", "seg_num", "seg_start_time", "traj_start_time", "driver", "geom", "point_times",
      "point_pid", "point_recv"), builder.getTrajFeatureType.getAttributeDescriptors.asScala.map(_.getLocalName))
    // NO_SPLIT yields a single segment, and the extra array gives values to the added properties
    // in the order they were added.
    val traj = builder.createTrajSegments("car1", pts, new SplitConfigs(SplitConfigs.NO_SPLIT, Array()),
      Array[AnyRef]("ann")).get(0)
    assertEquals("ann", traj.getAttribute("driver"))
    // Although its values equal the point times, recv keeps its own point_recv list, which holds
    // one value per point as a Java list.
    assertEquals(pts.asScala.map(_.getAttribute("recv")).asJava, traj.getAttribute("point_recv"))
  }
}
