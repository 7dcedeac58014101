/*
 * Tests helpers for clang-format configurations. One pair builds and parses URLs that carry a
 * config file path after a fixed prefix. Another writes an error message into a style line and
 * reads it back. A third recognizes config file names.
 */
package com.jetbrains.cidr.lang.daemon.clang.format

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ClangFormatFileUtilsTest {
  @Test
  fun urlCarriesThePathAfterThePrefix() {
    val url = ClangFormatFileUtils.CLANG_FORMAT_FILE_PREFIX + "/src/app/.clang-format"
    assertTrue(ClangFormatFileUtils.isFileBasedClangFormatURL(url))
    assertEquals("/src/app/.clang-format", ClangFormatFileUtils.getClangFormatPathFromURL(url))
    assertNull(ClangFormatFileUtils.getClangFormatPathFromURL("file:///src/app/.clang-format"))
  }

  @Test
  fun errorStyleLineReadsBackItsMessage() {
    val style = ClangFormatFileUtils.getErrorStyleFor("unknown key 'Foo'")
    // The style ends with a newline, which is trimmed so the reader gets a single line.
    assertEquals("unknown key 'Foo'", ClangFormatFileUtils.getErrorMessageFromYAMLine(style.trimEnd('\n')))
    assertNull(ClangFormatFileUtils.getErrorMessageFromYAMLine("BasedOnStyle: LLVM"))
  }

  @Test
  fun onlyTheTwoExactNamesAreConfigs() {
    assertTrue(ClangFormatFileUtils.isClangFormatName(".clang-format"))
    assertTrue(ClangFormatFileUtils.isClangFormatName("_clang-format"))
    // The name check is case-sensitive, so a capitalized name does not match.
    assertFalse(ClangFormatFileUtils.isClangFormatName(".Clang-Format"))
    assertFalse(ClangFormatFileUtils.isClangFormatName(".clang-tidy"))
  }
}
