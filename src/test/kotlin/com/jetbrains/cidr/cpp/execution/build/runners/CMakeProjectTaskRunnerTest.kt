/*
 * Tests compile-current-file on real CMake projects opened in temporary directories. Compiling one
 * source builds neither the executable nor any other file, and a broken source reports errors.
 * Each source is compiled in the language CMake assigns it. A file that only the second profile
 * builds gets that profile's toolchain.
 */
package com.jetbrains.cidr.cpp.execution.build.runners

import com.intellij.idea.openProject
import com.intellij.idea.performAction
import com.intellij.idea.startApplication
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.task.ProjectTaskManager
import com.intellij.util.system.OS
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.CleanupMode
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.writeText

class CMakeProjectTaskRunnerTest {
  @Test // CTest may still be listing the tests in the build directory when the test ends
  fun `compile-current-file compiles only that file of a CMake project, with its error when it is broken`(@TempDir(cleanup = CleanupMode.NEVER) dir: Path) {
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p CXX)\nadd_executable(app main.cpp broken.cpp)\n")
    dir.resolve("main.cpp").writeText("int main() { return 0; }\n")
    dir.resolve("broken.cpp").writeText("int f() { return missing; }\n")
    startApplication(emptyList())
    val project = openProject(dir)
    val files = LocalFileSystem.getInstance()

    // The action gets main.cpp as the current file, and its result shows only that the action was
    // performed. The checks below go through the project task manager.
    assertTrue(performAction("CLionCompileCurrentFile", project, dir.resolve("main.cpp").toString()))
    val tasks = ProjectTaskManager.getInstance(project)
    // Each compile waits up to 60 seconds. main.cpp compiles cleanly even though broken.cpp in the
    // same target does not.
    assertFalse(tasks.compile(files.findFileByNioFile(dir.resolve("main.cpp"))!!).blockingGet(60_000)!!.hasErrors())
    assertTrue(tasks.compile(files.findFileByNioFile(dir.resolve("broken.cpp"))!!).blockingGet(60_000)!!.hasErrors())
    assertFalse(dir.resolve("cmake-build-debug/app").exists(), "the module is not built")
  }

  @Test
  fun `compile-current-file compiles a source in the language CMake builds it in`(@TempDir(cleanup = CleanupMode.NEVER) dir: Path) {
    // The source properties give each file the opposite language to the one its extension
    // suggests.
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.20)\nproject(p C CXX)\nadd_executable(app main.c legacy.cpp)\n" +
                                            "set_source_files_properties(legacy.cpp PROPERTIES LANGUAGE C)\n" +
                                            "set_source_files_properties(main.c PROPERTIES LANGUAGE CXX)\n")
    // std::vector makes this source compile only as C++.
    dir.resolve("main.c").writeText("#include <vector>\nint main() { std::vector<int> v; return (int)v.size(); }\n")
    // Using class as a name and assigning malloc's void pointer to int* are valid C but errors in
    // C++.
    dir.resolve("legacy.cpp").writeText("#include <stdlib.h>\nint legacy(void) { int class = 2; int *p = malloc(4); return class + !p; }\n")
    startApplication(emptyList())
    val project = openProject(dir)
    val files = LocalFileSystem.getInstance()

    val tasks = ProjectTaskManager.getInstance(project)
    assertFalse(tasks.compile(files.findFileByNioFile(dir.resolve("legacy.cpp"))!!).blockingGet(60_000)!!.hasErrors(), "C code is not C++")
    assertFalse(tasks.compile(files.findFileByNioFile(dir.resolve("main.c"))!!).blockingGet(60_000)!!.hasErrors(), "C++ code is not C")
  }

  @Test
  fun `a file of the second profile is compiled in that profile's toolchain environment`(@TempDir(cleanup = CleanupMode.NEVER) dir: Path) {
    // app exists only when CMAKE_BUILD_TYPE is Release, so only the Release profile builds main.c.
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p C)\n" +
                                            "if(CMAKE_BUILD_TYPE STREQUAL Release)\n  add_executable(app main.c)\nendif()\n")
    dir.resolve("main.c").writeText("int main(void) { return 0; }\n")
    startApplication(emptyList())
    val project = openProject(dir)
    // The toolchain list is changed inside a write action, with the addition placed between
    // beginUpdate and endUpdate.
    WriteAction.run<RuntimeException> {
      // The added toolchain is for the current OS and is named Second, the name the Release
      // profile refers to.
      CPPToolchains.getInstance().apply { beginUpdate(); addToolchain(CPPToolchains.Toolchain(OS.CURRENT).apply { name = "Second" }); endUpdate() }
    }
    CMakeSettings.getInstance(project).profiles =
      listOf(CMakeSettings.Profile("Debug"), CMakeSettings.Profile("Release", "Release", "Release", "Second"))
    // The profiles and their environments must be loaded before the lookup below.
    CMakeWorkspace.getInstance(project).scheduleReload(false)

    val main = LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("main.c"))!!
    // compileConfiguration picks the configuration that builds main.c; only Release does, so its
    // environment carries the toolchain Second.
    assertEquals("Second", CMakeProjectTaskRunner().compileConfiguration(project, main)!!.environment.toolchain.name)
  }
}
