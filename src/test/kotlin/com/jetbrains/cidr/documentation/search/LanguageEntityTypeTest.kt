/*
 * Checks that stored numeric entity-type ids map to LanguageEntityType and unknown ids give null,
 * and that SourceLanguage falls back between Swift and Objective-C.
 */
package com.jetbrains.cidr.documentation.search

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class LanguageEntityTypeTest {
  @Test
  fun findTypeMapsStoredIdsAndRejectsUnknownOnes() {
    assertEquals(LanguageEntityType.Class, LanguageEntityType.findType(17))
    assertEquals(LanguageEntityType.OverviewEntity, LanguageEntityType.findType(36))
    // An id with no matching type, such as 5 or -1, gives null rather than an exception.
    assertNull(LanguageEntityType.findType(5))
    assertNull(LanguageEntityType.findType(-1))
  }

  @Test
  fun swiftAndObjCFallBackToEachOtherAndNullElementIsSwift() {
    assertEquals(SourceLanguage.SWIFT, SourceLanguage.getFallbackLanguage(SourceLanguage.OBJC))
    assertEquals(SourceLanguage.OBJC, SourceLanguage.getFallbackLanguage(SourceLanguage.SWIFT))
    // JS has no fallback language, and a null element counts as Swift.
    assertNull(SourceLanguage.getFallbackLanguage(SourceLanguage.JS))
    assertEquals(SourceLanguage.SWIFT, SourceLanguage.of(null))
  }
}
