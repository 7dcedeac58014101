/*
 * Tests clang-tidy helpers. One parses the diagnostics of a single file from clang-tidy output.
 * Others remove a check group from a checks string, build the JSON config with checks and options,
 * and concatenate two check lists. It also checks how the inspection stores an empty check list.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.google.gson.JsonParser
import com.jetbrains.cidr.lang.inspections.ClangTidyCheckOption
import com.jetbrains.cidr.lang.inspections.ClangTidyInspection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ClangTidyTest {
  @Test
  fun `only the diagnostics of the checked file are read from clang-tidy output`() {
    // The output mixes a summary line, echoed source and caret lines, a warning for another file,
    // and a note for the checked file.
    val output = listOf(
      "2 warnings generated.",
      "/src/main.cpp:3:7: warning: variable 'x' is not initialized [cppcoreguidelines-init-variables]",
      "    int x;",
      "      ^",
      "/src/util.h:10:1: warning: header guard does not follow style [llvm-header-guard]",
      "/src/main.cpp:5:3: note: previous declaration is here",
      "/src/main.cpp:9:12: error: use nullptr [modernize-use-nullptr]")
    val diagnostics = ClangTidyAnnotator.parseDiagnostics(output, "/src/main.cpp")
    // The util.h warning and the main.cpp note are dropped, leaving two diagnostics in output
    // order.
    assertEquals(listOf("cppcoreguidelines-init-variables", "modernize-use-nullptr"), diagnostics.map { it.checkName })
    assertEquals("variable 'x' is not initialized", diagnostics[0].message)
    // Line and column are the two numbers after the path: 3:7 for the first diagnostic and 9:12
    // for the second.
    assertEquals(listOf(3, 7, 9, 12), listOf(diagnostics[0].startLine, diagnostics[0].startColumn, diagnostics[1].startLine, diagnostics[1].startColumn))
  }

  @Test
  fun `disabling a group leaves the groups its name is a prefix of`() {
    // llvm-header-guard is removed and -llvm-* appended, while llvmlibc-callee-namespace stays:
    // "llvm" is a prefix of "llvmlibc", but that check is not in the llvm group.
    assertEquals("llvmlibc-callee-namespace,-llvm-*", ClangTidyUtil.disableGroup("llvm-header-guard,llvmlibc-callee-namespace", "llvm"))
    // The enabling llvm-* entry is replaced by -llvm-* at the end, and the existing -llvmlibc-*
    // stays in place.
    assertEquals("-llvmlibc-*,-llvm-*", CommonClangTidyUtil.disableGroup("llvm-*,-llvmlibc-*", "llvm"))
  }

  @Test
  fun `config carries the checks and every check option`() {
    val config = ClangTidyUtil.getClangTidyConfig("-*,bugprone-*", listOf(ClangTidyCheckOption("readability-x.Max", "4")))
    val json = JsonParser.parseString(config).asJsonObject
    assertEquals("-*,bugprone-*", json["Checks"].asString)
    // Each check option becomes one object with a key and a value in the CheckOptions array.
    val option = json["CheckOptions"].asJsonArray.single().asJsonObject
    assertEquals("readability-x.Max", option["key"].asString)
    assertEquals("4", option["value"].asString)
  }

  @Test
  fun `checks of the second list come last and an empty list of the inspection disables all`() {
    // The second list is appended after a comma, so its entries come last.
    assertEquals("a,-b,-clion-*", ClangTidyUtil.concatClangTidyChecks("a,-b", "-clion-*"))
    val inspection = ClangTidyInspection()
    // An empty check list is stored as "-*", which disables every check.
    inspection.setClangTidyChecks("")
    assertEquals("-*", inspection.clangTidyChecks)
    // A fresh inspection starts with the default checks.
    assertEquals(ClangTidyInspection.getDefaultChecks(), ClangTidyInspection().clangTidyChecks)
  }
}
