/*
 * Checks two helpers of the clang-tidy code: how enabling, disabling or regrouping checks rewrites
 * an inspection's comma-separated checks string, and how an exported fixes YAML becomes
 * diagnostics for one input file. The YAML case keeps only the diagnostic that lies in the input
 * file and is not a clang-diagnostic one, and it converts that diagnostic's byte offset to a char
 * offset.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter
import com.jetbrains.cidr.lang.inspections.ClangTidyInspection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class CommonClangTidyUtilTest {
  @Test
  fun `toggling a check or a group rewrites the inspection's checks with the fewest entries`() {
    val inspection = ClangTidyInspection()
    inspection.setClangTidyChecks("-*,-foo")
    // The existing -foo entry is replaced by foo, rather than a new entry being appended after it.
    inspection.enableCheck("foo")
    assertEquals("-*,foo", inspection.clangTidyChecks)
    inspection.setClangTidyChecks("*,foo")
    inspection.disableCheck("foo")
    assertEquals("*,-foo", inspection.clangTidyChecks)

    // One enabled against two disabled: the group goes off and the one check comes back on.
    inspection.setClangTidyChecks("*")
    CommonClangTidyUtil.modifyAllChecksWithSingleGroup(linkedMapOf("bugprone-a" to true, "bugprone-b" to false, "bugprone-c" to false), inspection)
    // The group pattern is the shared prefix bugprone- plus *, and the one enabled check comes
    // after it, so it overrides the group.
    assertEquals("*,-bugprone-*,bugprone-a", inspection.clangTidyChecks)
  }

  @Test
  fun `exported diagnostics of the input file are read with char offsets`(@TempDir dir: File) {
    val input = File(dir, "main.cpp").apply { writeText("// é\nint x;\n") }
    val output = File(dir, "output.yaml")
    output.writeText("""
      ---
      MainSourceFile: '${input.path}'
      Diagnostics:
        - DiagnosticName: clazy-qstring-allocations
          Level: Warning
          DiagnosticMessage:
            Message: 'use QStringLiteral'
            FilePath: '${input.path}'
            FileOffset: 10
            Replacements: []
        - DiagnosticName: clang-diagnostic-unused
          DiagnosticMessage:
            Message: 'unused'
            FilePath: '${input.path}'
            FileOffset: 10
        - DiagnosticName: clazy-other-file
          DiagnosticMessage:
            Message: 'elsewhere'
            FilePath: '${File(dir, "other.h").path}'
            FileOffset: 0
      ...
    """.trimIndent())
    // With no overlay entries, paths are compared as they stand, so the diagnostic for other.h is
    // dropped.
    val diagnostics = ClangTidyAnnotator.loadDiagnosticsFromYaml(output, input, OverlayMapping(), ClangUrlConverter())
    assertEquals(listOf("clazy-qstring-allocations"), diagnostics.map { it.diagnosticName })
    // "é" takes two bytes, so byte 10 ("x") is char 9.
    assertEquals(9, diagnostics.single().fileOffset)
  }
}
