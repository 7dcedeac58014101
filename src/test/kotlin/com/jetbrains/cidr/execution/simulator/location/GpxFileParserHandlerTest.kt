/*
 * Feeds GPX text through a SAX parser with the waypoint handler, which passes waypoints to a
 * scenario builder, and checks the resulting list of locations. Timed waypoints are filled in
 * between at the builder's interval, and untimed ones are kept as given. Out-of-range coordinates,
 * unparseable times and waypoints missing a coordinate surface as SAX parse errors. Times running
 * backwards, or a timed waypoint followed by an untimed one, are rejected by the builder's own
 * exception.
 */
package com.jetbrains.cidr.execution.simulator.location

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.xml.sax.SAXParseException
import javax.xml.parsers.SAXParserFactory

class GpxFileParserHandlerTest {
  /**
   * The interval defaults to one second, so four seconds between two waypoints yields five points:
   * both ends plus three in between.
   */
  private fun parse(gpx: String, intervalMillis: Long = 1000): List<Location> {
    val builder = LocationScenarioBuilder(intervalMillis)
    SAXParserFactory.newInstance().newSAXParser().parse(gpx.byteInputStream(), GpxFileParserHandler(builder))
    return builder.getLocationScenario()
  }

  @Test
  fun timedWaypointsAreInterpolated() {
    val locations = parse("""
      <gpx version="1.1">
        <wpt lat="0" lon="0"><time>2012-02-03T10:37:30Z</time></wpt>
        <wpt lat="4" lon="-8"><time>2012-02-03T10:37:34Z</time></wpt>
      </gpx>""")
    // Each one-second step moves a quarter of the way: latitude by 4/4 = 1 and longitude by -8/4 =
    // -2.
    assertEquals(listOf(Location(0.0, 0.0), Location(1.0, -2.0), Location(2.0, -4.0), Location(3.0, -6.0), Location(4.0, -8.0)),
                 locations)
  }

  @Test
  fun untimedWaypointsAreKeptAsGiven() {
    val locations = parse("""<gpx><wpt lat="47.5" lon="-122.25"/><wpt lat="-90" lon="180"/></gpx>""")
    assertEquals(listOf(Location(47.5, -122.25), Location(-90.0, 180.0)), locations)
  }

  @Test
  fun malformedScenariosAreRejected() {
    assertThrows<SAXParseException> { parse("""<gpx><wpt lat="91" lon="0"/></gpx>""") }
    assertThrows<SAXParseException> { parse("""<gpx><wpt lat="1" lon="1"><time>yesterday</time></wpt></gpx>""") }
    assertThrows<LocationScenarioBuilder.LocationScenarioBuilderException> {
      parse("""<gpx><wpt lat="1" lon="1"><time>2012-02-03T10:37:34Z</time></wpt>
               <wpt lat="2" lon="2"><time>2012-02-03T10:37:30Z</time></wpt></gpx>""")
    }
    assertThrows<LocationScenarioBuilder.LocationScenarioBuilderException> {
      parse("""<gpx><wpt lat="1" lon="1"><time>2012-02-03T10:37:34Z</time></wpt><wpt lat="2" lon="2"/></gpx>""")
    }
  }

  @Test
  fun coordinateBounds() {
    assertEquals(90.0, "90".getValidLatitudeOrNull())
    assertNull("90.1".getValidLatitudeOrNull())
    assertEquals(-180.0, "-180".getValidLongitudeOrNull())
    assertNull("abc".getValidLongitudeOrNull())
  }

  @Test
  fun waypointWithoutACoordinateIsRejectedAsMalformed() {
    assertThrows<SAXParseException> { parse("""<gpx><wpt lat="1" lon="1"/><wpt lon="2"/></gpx>""") }
    assertThrows<SAXParseException> { parse("""<gpx><wpt lat="1" lon="1"/><wpt lat="2"/></gpx>""") }
  }
}
