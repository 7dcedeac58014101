package com.intellij.idea

import com.intellij.execution.RunManager
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText

/** The launcher's run option runs the opened project's run configuration of that name and hands back its exit code. */
class LauncherRunTest {
  @Test
  fun `the named configuration runs to its exit code, and a wrong name runs nothing`(@TempDir dir: Path) {
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p C)\nadd_executable(hello hello.c)\n")
    dir.resolve("hello.c").writeText("int main(int argc, char **argv) { return argc; }\n")
    startApplication(emptyList())
    val project = openProject(dir)
    ProcessBuilder("cmake", "--build", dir.resolve("cmake-build-debug").toString()).inheritIO().start().waitFor()

    // the program's arguments, as a command line gives them: the quoted words are one
    (RunManager.getInstance(project).findConfigurationByName("hello")!!.configuration as CMakeAppRunConfiguration).programParameters = "one \"two words\""
    assertEquals(3, runConfiguration(project, "hello", "Run"))
    assertNull(runConfiguration(project, "nope", "Run"))
  }
}
