package com.jetbrains.cidr.cpp.execution

import com.intellij.idea.openProject
import com.intellij.idea.runConfiguration
import com.intellij.idea.startApplication
import com.jetbrains.cidr.cpp.execution.testing.ctest.printedBy
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText

/** A CMake application configuration is built before it runs, and a build that fails stops the run with the build's output. */
class CMakeBuildBeforeRunTaskProviderTest {
  @Test
  fun `a run builds its target first, and a compile error stops it`(@TempDir dir: Path) {
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p C)\nadd_executable(good good.c)\nadd_executable(bad bad.c)\n")
    dir.resolve("good.c").writeText("int main(void) { return 4; }\n")
    dir.resolve("bad.c").writeText("int main(void) { return missing; }\n")
    startApplication(emptyList())
    val project = openProject(dir)

    assertEquals(4, runConfiguration(project, "good", "Run"))
    val printed = printedBy { assertNull(runConfiguration(project, "bad", "Run")) }
    // the build console's text, its colours decoded
    assertTrue(Regex("bad.c:1:\\d+: error: .missing. undeclared").containsMatchIn(printed) && '\u001b' !in printed, printed)
  }
}
