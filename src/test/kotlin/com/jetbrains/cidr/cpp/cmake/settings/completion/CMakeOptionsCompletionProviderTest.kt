/*
 * Checks how the CMake options completion provider finds the word being completed and which typed
 * characters extend that word.
 */
package com.jetbrains.cidr.cpp.cmake.settings.completion

import com.intellij.codeInsight.lookup.CharFilter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CMakeOptionsCompletionProviderTest {
  private val provider = CMakeOptionsCompletionProvider { "Default" }

  @Test
  fun `the prefix is the last word after leading blanks and keeps dashes and equals`() {
    assertEquals("-D", provider.getPrefix("  -G Ninja -D"))
    assertEquals("-G", provider.getPrefix("  -G"))
    // A trailing blank gives an empty prefix, because the last word has not started yet.
    assertEquals("", provider.getPrefix("-G Ninja "))
    assertEquals(CharFilter.Result.ADD_TO_PREFIX, provider.acceptChar('-'))
    assertEquals(CharFilter.Result.ADD_TO_PREFIX, provider.acceptChar('='))
    // A letter gets null, leaving the decision to the other character filters.
    assertNull(provider.acceptChar('x'))
  }
}
