/*
 * Checks CMakeKnownLiteralsProvider.isNumeric. A string is expected to count as numeric when it is
 * non-empty and made only of digits and dots, so a lone dot passes while null, empty and lettered
 * text fail.
 */
package com.jetbrains.cmake.completion.contributors.providers

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CMakeKnownLiteralsProviderTest {
  @Test
  fun `numeric literals are runs of digits and dots only`() {
    assertTrue(CMakeKnownLiteralsProvider.isNumeric("3.10"))
    assertTrue(CMakeKnownLiteralsProvider.isNumeric("."))
    assertFalse(CMakeKnownLiteralsProvider.isNumeric("v3"))
    assertFalse(CMakeKnownLiteralsProvider.isNumeric(""))
    assertFalse(CMakeKnownLiteralsProvider.isNumeric(null))
  }
}
