/*
 * Checks the name helpers deduplicateNames, extractNumber and checkDuplicatingToolchainNames.
 * Repeated names get a numbered suffix, and duplicated toolchain names produce one
 * ConfigurationException that names each repeated name once.
 */
package com.jetbrains.cidr.cpp

import com.intellij.openapi.options.ConfigurationException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertDoesNotThrow
import org.junit.jupiter.api.assertThrows

class CPPSettingsUtilTest {
  @Test
  fun repeatedNamesGetTheNextFreeNumber() {
    // Trace: the first a stays, the second becomes a (1), b stays, the third becomes a (2).
    // Numbers count up per base name.
    assertEquals(mutableListOf("a", "a (1)", "b", "a (2)"), deduplicateNames(mutableListOf("a", "a", "b", "a")))
    // The first a (1) is kept as it is; the second gets the next free number, 2, on the same base,
    // not a (1) (1).
    assertEquals(mutableListOf("a (1)", "a (2)"), deduplicateNames(mutableListOf("a (1)", "a (1)")))
    // The number in the parentheses after the given base name is read back.
    assertEquals(3, extractNumber("gcc (3)", "gcc"))
  }

  @Test
  fun duplicateToolchainNamesAreRejectedOnce() {
    assertDoesNotThrow { checkDuplicatingToolchainNames(listOf("a", "b")) }
    val e = assertThrows<ConfigurationException> { checkDuplicatingToolchainNames(listOf("a", "b", "a", "b", "a")) }
    // a appears three times and b twice, yet each is listed once, in order of first appearance.
    assertEquals("Toolchain names 'a', 'b' are used more than once", e.message)
  }
}
