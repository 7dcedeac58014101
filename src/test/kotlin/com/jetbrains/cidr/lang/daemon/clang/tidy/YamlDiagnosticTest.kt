/*
 * Exercises the two shapes of YAML diagnostics read from clang-tidy exports: the validity and
 * suppression checks, moving paths from an overlay file to its source, and converting byte offsets
 * to char offsets. In V3 the message, file and replacements sit in a nested message object with
 * separate ranges; in V1 they are flat fields on the diagnostic.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.SortedSet

class YamlDiagnosticTest {
  private fun replacement(path: String, offset: Int, length: Int) =
    YamlReplacement().apply { FilePath = path; Offset = offset; Length = length; ReplacementText = "y" }

  @Test
  fun v3DiagnosticIsMovedFromTheOverlayToTheSourceAndGetsCharOffsets() {
    val diagnostic = YamlDiagnosticV3().apply {
      DiagnosticName = "bugprone-foo"
      DiagnosticMessage = YamlDiagnosticMessage().apply {
        Message = "m"; FilePath = "/tmp/overlay/a.cpp"; FileOffset = 12
        Replacements = listOf(replacement("/tmp/overlay/a.cpp", 12, 4))
      }
      Ranges = listOf(Range().apply { FilePath = "/src/a.cpp"; FileOffset = 12; Length = 4 })
    }
    assertTrue(diagnostic.isValid())
    assertFalse(diagnostic.isSuppressed())

    // Maps the overlay path of the message and of its replacement onto /src/a.cpp.
    diagnostic.mapOverlaysToSourceFiles(OverlayMapping(mapOf(File("/tmp/overlay/a.cpp") to File("/src/a.cpp"))))
    assertTrue(diagnostic.appliedToSourceFile("/src/a.cpp"))
    val offsets = mutableMapOf<String, SortedSet<Int>>()
    // Collects every byte offset the diagnostic uses, per file: the start 12 and the end 12 + 4 =
    // 16.
    diagnostic.addOffsets(offsets)
    assertEquals(mapOf("/src/a.cpp" to sortedSetOf(12, 16)), offsets)

    // a two-byte character before the diagnostic: bytes 12 and 16 are chars 11 and 15
    val result = diagnostic.toClangTidyDiagnostic(mapOf("/src/a.cpp" to mapOf(12 to 11, 16 to 15)))!!
    assertEquals("bugprone-foo", result.diagnosticName)
    assertEquals("/src/a.cpp", result.filePath)
    assertEquals(11, result.fileOffset)
    // The range start is converted while its length stays 4, since 11 to 15 is still four chars.
    assertEquals(listOf(11 to 4), result.ranges.map { it.fileOffset to it.length })
    // Replacements come out as start and end offsets rather than offset and length.
    assertEquals(listOf(11 to 15), result.replacements.map { it.startOffset to it.endOffset })
  }

  @Test
  fun v1DiagnosticIsCheckedBeforeUse() {
    fun v1(name: String, offset: Int, fix: YamlReplacement? = null) = YamlDiagnosticV1().apply {
      DiagnosticName = name; Message = "m"; FilePath = "/src/a.c"; FileOffset = offset; Replacements = listOfNotNull(fix)
    }
    assertTrue(v1("clang-diagnostic-unused", 0).isValid())
    // A clang-diagnostic- name is still valid but counts as suppressed.
    assertTrue(v1("clang-diagnostic-unused", 0).isSuppressed())
    assertFalse(v1("misc-x", -1).isValid())
    // A replacement with a negative length makes the whole diagnostic invalid.
    assertFalse(v1("misc-x", 3, replacement("/src/a.c", 3, -1)).isValid())
    // an offset the map does not know stays as it is
    assertEquals(3, v1("misc-x", 3).toClangTidyDiagnostic(emptyMap())!!.fileOffset)
  }
}
