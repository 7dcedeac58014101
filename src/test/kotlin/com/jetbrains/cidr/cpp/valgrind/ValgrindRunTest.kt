/*
 * Runs real builds under valgrind memcheck through the IDE's own Valgrind executor and checks what
 * the run prints. Each test writes a small C program with an out-of-bounds write, opens the
 * directory as a project, points the global ValgrindSettings at valgrind and runs the target with
 * ValgrindExecutor.EXECUTOR_ID. The first test also runs with a path that does not exist, to check
 * the refusal message. Valgrind settings are application-wide, so each test sets the path itself
 * before its run.
 */
package com.jetbrains.cidr.cpp.valgrind

import com.intellij.cidr.profiling.valgrind.ValgrindSettings
import com.intellij.idea.openProject
import com.intellij.idea.runConfiguration
import com.intellij.idea.startApplication
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.cpp.makefile.wizard.MakefileProjectOpenProcessor
import com.jetbrains.cidr.cpp.execution.testing.ctest.printedBy
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import kotlin.io.path.writeText

/** The Valgrind executor runs a CMake target or a Makefile application under memcheck, and says so when valgrind is not where its settings say. */
class ValgrindRunTest {
  @Test
  fun `memcheck reports the program's invalid write, and a wrong valgrind path is reported`(@TempDir dir: Path) {
    // An assumption, not an assertion: without valgrind at this exact path, JUnit skips the test
    // instead of failing it.
    assumeTrue(File("/usr/bin/valgrind").exists())
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p C)\nadd_executable(leaky leaky.c)\n")
    // The program allocates four ints and writes a[4], one past the end, so memcheck reports an
    // invalid write of size 4.
    dir.resolve("leaky.c").writeText("#include <stdlib.h>\nint main(void) { int *a = malloc(4 * sizeof(int)); a[4] = 7; return 0; }\n")
    startApplication(emptyList())
    val project = openProject(dir)
    // waitFor makes the build finish before the run starts; the build's exit code is not checked
    // here.
    ProcessBuilder("cmake", "--build", dir.resolve("cmake-build-debug").toString()).inheritIO().start().waitFor()
    ValgrindSettings.getInstance().valgrindPath = "/usr/bin/valgrind"

    // The whole printed text is passed as the assertion message, so a failure shows what was
    // actually printed.
    val printed = printedBy { runConfiguration(project, "leaky", ValgrindExecutor.EXECUTOR_ID) }
    assertTrue(printed.contains("Valgrind: InvalidWrite: Invalid write of size 4"), printed)

    ValgrindSettings.getInstance().valgrindPath = dir.resolve("no-valgrind").toString()
    // The value starts at 0 rather than null, so assertNull shows that runConfiguration really
    // returned null and did not leave the initial value untouched.
    var exitCode: Int? = 0
    val refused = printedBy { exitCode = runConfiguration(project, "leaky", ValgrindExecutor.EXECUTOR_ID) }
    assertNull(exitCode)
    assertTrue(refused.contains("Valgrind executable '$dir/no-valgrind' not found"), refused)
  }

  @Test
  fun `memcheck reports the invalid write of a Makefile application`(@TempDir dir: Path) {
    assumeTrue(File("/usr/bin/valgrind").exists())
    dir.resolve("Makefile").writeText("app: leaky.c\n\tgcc -g -o app leaky.c\n")
    dir.resolve("leaky.c").writeText("#include <stdlib.h>\nint main(void) { int *a = malloc(4 * sizeof(int)); a[4] = 7; return 0; }\n")
    startApplication(emptyList())
    // Opens the directory as a Makefile project; each `!!` fails the test if the directory or the
    // project cannot be found.
    val project = MakefileProjectOpenProcessor().doOpenProject(LocalFileSystem.getInstance().findFileByNioFile(dir)!!, null, false)!!
    ValgrindSettings.getInstance().valgrindPath = "/usr/bin/valgrind"

    val printed = printedBy { runConfiguration(project, "app", ValgrindExecutor.EXECUTOR_ID) }
    assertTrue(printed.contains("Valgrind: InvalidWrite: Invalid write of size 4"), printed)
  }
}
