/*
 * Checks the helper's availability check and version-literal parser against fixed strings; the
 * boolean argument selects which platform's literal format is read.
 */
package com.jetbrains.cidr.lang.daemon

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class OCAppCodeAnnotatorHelperTest {
  @Test
  fun `an API is available only from its version on, in each platform's literal format`() {
    // The first two calls differ only in the used version, so the literal acts as a lower bound:
    // 10.9 passes and 10.5 does not.
    assertTrue(OCAppCodeAnnotatorHelper.isVersionAllowed("10.9", "1060", true))
    assertFalse(OCAppCodeAnnotatorHelper.isVersionAllowed("10.5", "1060", true))
    assertFalse(OCAppCodeAnnotatorHelper.isVersionAllowed("4.2", "40300", false))
    assertTrue(OCAppCodeAnnotatorHelper.isVersionAllowed("10.15", "101500", true))
    // With underscores instead of dots, the used version gives false here.
    assertFalse(OCAppCodeAnnotatorHelper.isVersionAllowed("10_14_6", "101500", true))
  }

  @Test
  fun `formats of the other platform and mixed separators are unknown and never reported`() {
    // each text is used once: a text unknown to one platform stays unknown
    assertEquals("5.1.0", OCAppCodeAnnotatorHelper.convertVersion("50100", false).toString())
    assertNull(OCAppCodeAnnotatorHelper.convertVersion("50200", true))
    assertNull(OCAppCodeAnnotatorHelper.convertVersion("1070", false))
    assertNull(OCAppCodeAnnotatorHelper.convertVersion("10.9_5", true))
    // A literal that is not a version number, such as __MAC_NA, makes isVersionAllowed return true
    // instead of reporting the use.
    assertTrue(OCAppCodeAnnotatorHelper.isVersionAllowed("10.5", "__MAC_NA", true))
  }
}
