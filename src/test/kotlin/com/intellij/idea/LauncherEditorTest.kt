/*
 * Starts the application in this JVM, opens a temporary CMake project and performs editor actions
 * at FILE:LINE:COL positions while capturing standard output, then checks the printed lines. A
 * second test runs the launcher as a child JVM against a compilation database instead. Both tests
 * judge only what is printed, so they depend on the exact wording of the launcher's lines. printed
 * swaps System.out for the length of its block and puts it back even when an assertion inside
 * throws.
 */
package com.intellij.idea

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.io.path.writeText

/** The launcher's editor: actions at FILE:LINE:COL in a CMake file, and the highlights of the open file at the end. */
class LauncherEditorTest {
  /**
   * Returns everything written to System.out during block, split into lines. Output ending in a
   * newline gives a last empty element, for example "a\n" gives ["a", ""].
   */
  private fun printed(block: () -> Unit): List<String> {
    val out = ByteArrayOutputStream()
    val saved = System.out
    System.setOut(PrintStream(out, true))
    try {
      block()
    }
    finally {
      System.setOut(saved)
    }
    return out.toString().lines()
  }

  @Test
  fun `completion, documentation and declaration at the caret, then the daemon's highlights`(@TempDir dir: Path) {
    val file = dir.resolve("CMakeLists.txt")
    file.writeText("add_library(core sh a.c)\nno_such_command(x)\nEXEC_PROGRAM(ls)\n")
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val lines = printed {
      assertTrue(performAction("CodeCompletion", project, "$file:1:20"))
      performAction("QuickJavaDoc", project, "$file:2:3")
      performAction("GotoDeclaration", project, "$file:2:3")
      FileEditorManager.getInstance(project).openFiles.forEach { printHighlights(project, it) }
    }
    // The printed position is relative to the project directory, so these lines carry no temporary
    // path.
    assertTrue("Completion: SHARED" in lines, lines.toString())
    assertTrue("No documentation at CMakeLists.txt:2:3" in lines, lines.toString())
    assertTrue("No declaration found at CMakeLists.txt:2:3" in lines, lines.toString())
    assertEquals(listOf("  WARNING 3:1 The command is deprecated since CMake 3.0"), lines.filter { it.startsWith("  WARNING") })
  }

  @Test
  fun `the start's clangd finds its library with another home and reads a C file with its command, as C++`(@TempDir dir: Path) {
    dir.resolve("compile_commands.json").writeText("""[{"directory": "$dir", "command": "g++ -x c++ -DVARIANT=1 -c main.c", "file": "main.c"}]""")
    val main = dir.resolve("main.c")
    main.writeText("int main(void) { return VARIANT + oops; }\n")
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
    // This is a separate JVM on this test's class path, with a stub home and a system directory
    // inside the temporary folder. It starts its own application and does not reuse the one in
    // this process.
    val launcher = ProcessBuilder(java, "-Xmx1g", "-cp", System.getProperty("java.class.path"), "-Didea.home.path=${Path.of("stubs/home").toAbsolutePath()}",
                                  "-Didea.system.path=${dir.resolve("system")}", "com.intellij.idea.Launcher", "$dir", "--action", "GotoDeclaration", "$main:1:35")
      .redirectErrorStream(true)
    // The child's HOME is a folder in the temporary directory, unlike the user's real home. The
    // test name requires clangd to find its library regardless.
    launcher.environment()["HOME"] = dir.resolve("home").toString()
    // Standard error is merged into standard output. readLines returns only once the child closes
    // its output, so the assertion sees everything it printed.
    val lines = launcher.start().inputStream.bufferedReader().readLines()
    assertEquals(listOf("  ERROR 1:35 Use of undeclared identifier 'oops'"), lines.filter { it.startsWith("  ERROR") }, lines.toString())
  }
}
