/*
 * Runs the core dump configuration end to end and reads the outcome from printed output. The test
 * compiles and crashes a small C program to get a real core, and stores two configurations in the
 * project's run configuration directory. It then starts the application with standard output
 * captured and looks for the debugger's stop, frames, variable value and the refusal. It is
 * skipped when gdb, gcc or a core file in the working directory is missing.
 */
package com.jetbrains.cidr.cpp.execution.coredump

import com.intellij.idea.openProject
import com.intellij.idea.runConfiguration
import com.intellij.idea.startApplication
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/** A core dump configuration the project keeps is debugged from the start: the core opens at the crashing frame. */
class CoreDumpDebugRunTest {
  @Test
  fun `the core opens at the crashing frame with its values, and a missing core file is refused`(@TempDir dir: Path) {
    assumeTrue(listOf("gdb", "gcc").all { tool -> System.getenv("PATH").split(File.pathSeparator).any { File(it, tool).canExecute() } })
    dir.resolve("crash.c").writeText("int depth(int n, int *p) {\n  if (n > 0) return depth(n - 1, p) + 1;\n  return *p;\n}\n" +
                                     "int main(void) {\n  int *p = 0;\n  return depth(2, p);\n}\n")
    // The core size limit is raised in the same shell that runs the crash; the crash is expected,
    // so no exit status is checked.
    ProcessBuilder("sh", "-c", "gcc -g -O0 -o crash crash.c && ulimit -c unlimited && ./crash").directory(dir.toFile()).start().waitFor(60, TimeUnit.SECONDS)
    // Only names starting with core count, so crash.c and the crash binary are passed over.
    val core = dir.toFile().listFiles()!!.firstOrNull { it.name.startsWith("core") }
    assumeTrue(core != null, "the machine writes no core file into the working directory")
    dir.resolve(".idea/runConfigurations").createDirectories().resolve("core.xml").writeText(
      """<component name="ProjectRunConfigurationManager">
           <configuration name="crash" type="CLion_CoreDump" coreDump="${core!!.path}" symbolFile="$dir/crash"/>
           <configuration name="missing" type="CLion_CoreDump" coreDump="$dir/no-core" symbolFile="$dir/crash"/>
         </component>""")
    // The home path is saved here and restored in the finally block, as is System.out.
    val home = System.getProperty("idea.home.path")
    System.setProperty("idea.home.path", File("stubs/home").absolutePath)
    val printed = ByteArrayOutputStream()
    val out = System.out
    System.setOut(PrintStream(printed, true))
    try {
      startApplication(emptyList())
      val project = openProject(dir)
      runConfiguration(project, "crash", "Debug")
      assertNull(runConfiguration(project, "missing", "Debug"))
    }
    finally {
      System.setOut(out)
      if (home == null) System.clearProperty("idea.home.path") else System.setProperty("idea.home.path", home)
    }
    val text = printed.toString()
    for (line in listOf("Stopped at crash.c:3", "frame depth crash.c:3", "frame main crash.c:7", "p = 0x0", "Error in 'missing'")) {
      assertTrue(text.contains(line), "'$line' in:\n$text")
    }
  }
}
