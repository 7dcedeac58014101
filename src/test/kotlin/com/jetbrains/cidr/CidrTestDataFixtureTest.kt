/*
 * Checks file helpers of CidrTestDataFixture rooted at a JUnit temp dir. It covers text updates on
 * plain files, by regex and by literal pattern, and copying a project folder into a target. An
 * update whose pattern is absent from the file must fail with AssertionError, and the copy is
 * expected to leave out the .idea folder.
 */
package com.jetbrains.cidr

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class CidrTestDataFixtureTest {
  @TempDir
  lateinit var tmp: File

  @Test
  fun ioFileUpdatesReplaceTextAndFailWhenThePatternIsAbsent() {
    val fixture = CidrTestDataFixture(tmp)
    val file = File(tmp, "main.cpp").apply { writeText("int main() {\n  return 1;\n}\n") }
    // The expected text shows "." matching the newline here: "return 1;\n}" becomes "return 0; }",
    // so the file ends up one line shorter.
    fixture.updateIOFileRegexpText(file, "return \\d+;.*\\}", "return 0; }")
    assertEquals("int main() {\n  return 0; }\n", file.readText())
    // The single-text form is only checked to leave the file ending with the given text.
    fixture.updateIOFileText(file, "// end\n")
    assertTrue(file.readText().endsWith("// end\n"))
    assertThrows(AssertionError::class.java) { fixture.updateIOFileText(file, "absent", "x") }
  }

  @Test
  fun copyTestDataCopiesTheProjectFolder() {
    val source = File(tmp, "src/Project").apply { mkdirs() }
    File(source, "CMakeLists.txt").writeText("project(p)")
    File(source, ".idea").mkdirs()
    val target = File(tmp, "out")
    val copied = CidrTestDataFixture(tmp).copyTestData(source, target)
    // The copy lands under the target in a folder with the source's name, and that folder is
    // returned.
    assertEquals(File(target, "Project"), copied)
    assertEquals("project(p)", File(copied, "CMakeLists.txt").readText())
    assertFalse(File(copied, ".idea").exists())
  }
}
