/*
 * Checks that SettingsDigest keeps null apart from empty, and list boundaries apart from the same
 * text joined.
 */
package com.jetbrains.cidr.lang.workspace.model

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class SettingsDigestTest {
  /**
   * Creates a fresh digest, applies the given puts to it and returns its hex string.
   */
  private fun hex(fill: SettingsDigest.() -> Unit) = SettingsDigest().apply(fill).hex()

  @Test
  fun nullAndEmptyAndConcatenationsHashApart() {
    assertNotEquals(hex { putString(null) }, hex { putString("") })
    assertNotEquals(hex { putStrings(null) }, hex { putStrings(emptyList()) })
    assertNotEquals(hex { putStrings(listOf("ab")) }, hex { putStrings(listOf("a", "b")) })
    // putStrings hashes the same as putCount with one putString per element.
    assertEquals(hex { putCount(listOf("x", "y")) { putString(it) } }, hex { putStrings(listOf("x", "y")) })
  }
}
