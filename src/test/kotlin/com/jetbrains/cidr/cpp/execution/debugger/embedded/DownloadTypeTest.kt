/*
 * Checks that DownloadType's constants, in declaration order, print as sentence-case text rather
 * than constant names.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DownloadTypeTest {
  @Test
  fun showsConstantsAsSentenceCaseText() {
    assertEquals(listOf("Always", "Updated only", "None"), DownloadType.values().map { it.toString() })
  }
}
