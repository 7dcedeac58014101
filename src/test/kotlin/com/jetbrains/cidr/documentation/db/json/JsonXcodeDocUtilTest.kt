/*
 * Checks the JsonObject helpers used to read documentation entries: platform availability, the
 * link to an entry and its numeric id.
 */
package com.jetbrains.cidr.documentation.db.json

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JsonXcodeDocUtilTest {
  private fun json(text: String) = JsonParser.parseString(text) as JsonObject

  @Test
  fun availabilityFollowsPlatformListIgnoringCaseAndXcodeMeansAll() {
    val doc = json("""{"available":[{"platform":"iOS"},{"platform":"macOS"}]}""")
    // The platform is matched without regard to case, so "ios" matches "iOS". watchOS is not in
    // the list, so it is not available.
    assertTrue(doc.isDocumentationAvailableForPlatform("ios"))
    assertFalse(doc.isDocumentationAvailableForPlatform("watchOS"))
    // An entry without an "available" list counts as available on any platform, and a list that
    // contains "Xcode" matches every platform.
    assertTrue(json("{}").isDocumentationAvailableForPlatform("watchOS"))
    assertTrue(isDocumentationAvailableForPlatform("watchOS", listOf("Xcode")))
  }

  @Test
  fun explicitUrlWinsOverPathLinkAndIdNeedsANumber() {
    val withPath = json("""{"paths":["documentation/foundation/nsstring"],"id":"7"}""")
    assertTrue(withPath.getLinkOrDefault()!!.endsWith("/documentation/foundation/nsstring"))
    // An explicit "url" wins over a link built from "paths".
    assertEquals("http://x", json("""{"url":"http://x","paths":["p"]}""").getLinkOrDefault())
    // An id given as the string "7" gives null; only the number 3 is returned as an id.
    assertNull(withPath.extractId())
    assertEquals(3, json("""{"id":3}""").extractId())
  }
}
