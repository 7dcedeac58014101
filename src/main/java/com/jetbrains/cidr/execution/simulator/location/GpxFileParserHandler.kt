/*
 * SAX handler that turns a GPX document into a location scenario. A stack of lowercased element
 * names tracks the current path. Each wpt directly under gpx adds its coordinates, and the text of
 * each gpx/wpt/time element is parsed and added as a timestamp. Because a waypoint's start tag
 * comes before its time, addLocation runs before the matching addTimestamp. Errors go through
 * fatalError, which stops parsing.
 */
package com.jetbrains.cidr.execution.simulator.location

import com.intellij.util.containers.Stack
import org.jetbrains.annotations.NonNls
import org.xml.sax.Attributes
import org.xml.sax.SAXParseException
import org.xml.sax.helpers.DefaultHandler
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * The implementation is kinda naive: we don't check tag namespaces nor tag attribute names.
 *
 * Supported GPX file format:
 *
 * `
 * <gpx version="1.1">
 *   <wpt lat="47.644548" lon="-122.326897">
 *     <time>2012-02-03T10:37:30Z</time>
 *   </wpt>
 *   <wpt lat="47.644548" lon="-122.326897">
 *     <time>2012-02-03T10:37:33Z</time>
 *   </wpt>
 * </gpx>
 * `
 *
 * Each value of the property `time` must conform time format described at [java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME]
 * (e.g. 2009-10-18T22:16:29.5Z)
 */
class GpxFileParserHandler(
  private val myLocationScenarioBuilder: LocationScenarioBuilder
) : DefaultHandler() {

  companion object {
    @NonNls
    private const val GPX = "gpx"
    @NonNls
    private const val WPT = "wpt"
    @NonNls
    private const val TIME = "time"
    /**
     * The path suffix that marks a waypoint time element. Stack [gpx, wpt, time] matches; [gpx,
     * wpt, extensions, time] does not.
     */
    private val WPT_TIME_PARENTS_TEMPLATE = listOf(GPX, WPT, TIME)

    @NonNls
    private const val TIMESTAMP_PARSE_INTERNAL_ERROR = "internal error during timestamp parsing."
  }

  /**
   * Pushed in startElement and popped at the very end of endElement, so during each callback it
   * holds the path to the current element.
   */
  private val myParentElements = Stack<String>()
  /**
   * Non-null only while the text of a waypoint time element is being collected.
   */
  private var myDateTimeTextBuilder: StringBuilder? = null

  override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
    val parentElement = myParentElements.tryPeek()
    // Lowercased so that, for example, WPT and Gpx match the constants.
    val currentElement = qName.lowercase(Locale.getDefault())
    myParentElements.push(currentElement)

    // Peeked before the push, so only a wpt whose direct parent is gpx counts.
    if (currentElement == WPT && parentElement == GPX) {
      val latitude = attributes.getValue("lat")?.getValidLatitudeOrNull()
      val longitude = attributes.getValue("lon")?.getValidLongitudeOrNull()
      // A missing attribute or an out-of-range value (e.g. lat="95") yields null and fails the
      // whole parse.
      if (latitude != null && longitude != null) {
        myLocationScenarioBuilder.addLocation(latitude, longitude)
      } else {
        // DefaultHandler.fatalError throws the given SAXParseException, so parsing stops here.
        fatalError("location coordinates are invalid.")
      }
    }

    // Checked after the push, so the stack already ends with the current element.
    if (isInsideWaypointTimeElement()) {
      if (myDateTimeTextBuilder == null) {
        myDateTimeTextBuilder = StringBuilder()
      }
      else {
        // A builder that is still present means an earlier time element never finished.
        fatalError(TIMESTAMP_PARSE_INTERNAL_ERROR)
      }
    }
  }

  override fun characters(ch: CharArray?, start: Int, length: Int) {
    // Text may arrive in several chunks, so it is appended; outside a time element the builder is
    // null and text is dropped.
    myDateTimeTextBuilder?.append(ch, start, length)
  }

  override fun endElement(uri: String, localName: String, qName: String) {
    // Checked before the pop, so the stack still ends with the time element being closed.
    if (isInsideWaypointTimeElement()) {
      if (myDateTimeTextBuilder == null) {
        fatalError(TIMESTAMP_PARSE_INTERNAL_ERROR)
      }

      try {
        // An offset is required: "2012-02-03T10:37:30Z" parses, while "2012-02-03T10:37:30" throws
        // DateTimeParseException.
        val currentDateTimeInstant = OffsetDateTime.parse(myDateTimeTextBuilder).toInstant()
        myLocationScenarioBuilder.addTimestamp(currentDateTimeInstant)
        // Reset so the next waypoint's time element can start a fresh builder.
        myDateTimeTextBuilder = null
      }
      catch (e: DateTimeParseException) {
        fatalError("expected ISO-8601 compliant timestamp.")
      }
    }
    myParentElements.pop()
  }

  private fun isInsideWaypointTimeElement(): Boolean {
    // Compares the top three stack entries, in order, with the template.
    return myParentElements.size >= WPT_TIME_PARENTS_TEMPLATE.size &&
           WPT_TIME_PARENTS_TEMPLATE.indices.all { myParentElements[myParentElements.size - WPT_TIME_PARENTS_TEMPLATE.size + it] == WPT_TIME_PARENTS_TEMPLATE[it] }
  }

  /**
   * Returns null for the root element, which has no parent.
   */
  private fun <T> Stack<T>.tryPeek(): T? {
    return if (this.isNotEmpty()) this.peek() else null
  }

  /**
   * Wraps the message in a SAXParseException without a locator and hands it to
   * DefaultHandler.fatalError.
   */
  private fun fatalError(@NonNls errorMessage: String) {
    fatalError(SAXParseException(errorMessage, null))
  }
}
