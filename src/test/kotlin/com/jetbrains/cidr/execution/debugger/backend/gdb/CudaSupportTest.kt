/*
 * Runs gdb under a cuda-gdb wrapper and checks that reading a CUDA thread's variables first
 * refocuses the debugger. A small C program is built with gcc and stopped at a breakpoint through
 * GdbTestSession with CudaSupport configured. A CudaLLThread's variables are then read, and the
 * wrapper's script records the refocus in a gdb variable that the test evaluates. The test is
 * skipped without gdb and gcc.
 */
package com.jetbrains.cidr.execution.debugger.backend.gdb

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.execution.TrivialInstaller
import com.jetbrains.cidr.execution.debugger.backend.cuda.CudaLLThread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.TimeUnit

class CudaSupportTest {
  /**
   * True when some PATH directory holds an executable file with that name; a missing PATH counts
   * as empty.
   */
  private fun onPath(tool: String) = System.getenv("PATH").orEmpty().split(File.pathSeparator).any { File(it, tool).canExecute() }

  /**
   * cuda-gdb played by gdb with two user commands: "show cuda" names the CUDA debugger, and "cuda" answers that no focus
   * is set and records a refocus in $refocused.
   */
  private fun cudaGdb(dir: File): File {
    File(dir, "cuda.gdb").writeText("""
      define show cuda
      echo CUDA Debugger\n
      end
      define cuda
      if ${'$'}argc == 1
      echo Focus is not set.\n
      else
      set ${'$'}refocused = 1
      end
      end
    """.trimIndent() + "\n")
    return File(dir, "cuda-gdb").apply {
      // The wrapper runs gdb without init files, loads the script and forwards every argument, so
      // the driver uses it as its debugger.
      writeText("#!/bin/sh\nexec gdb -nx -x \"${dir.path}/cuda.gdb\" \"$@\"\n")
      setExecutable(true)
    }
  }

  @Test
  fun aCudaThreadIsRefocusedBeforeItsVariablesAreRead(@TempDir dir: File) {
    assumeTrue(onPath("gdb") && onPath("gcc"), "gdb and gcc are needed")
    val source = File(dir, "prog.c")
    source.writeText("int main(void) {\n  int answer = 42;\n  return answer;\n}\n")
    val program = File(dir, "prog")
    val gcc = ProcessBuilder("gcc", "-g", "-O0", "-o", program.path, source.path).redirectErrorStream(true).start()
    // The test is skipped, not failed, when gcc times out or cannot build the program.
    assumeTrue(gcc.waitFor(60, TimeUnit.SECONDS) && gcc.exitValue() == 0, "gcc could not build the program")

    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir.toPath())
    val gdb = cudaGdb(dir)
    val configuration = object : GDBDriverConfiguration() {
      override fun getGDBExecutablePath() = gdb.path
    }
    GdbTestSession(project, configuration, program).use { gdbSession ->
      val driver = gdbSession.driver
      CudaSupport().configure(gdbSession.process)
      val inferior = driver.loadForLaunch(TrivialInstaller(GeneralCommandLine(program.path)), null)
      // Breakpoint lines are 0-based, so 2 is the return statement, reached after answer has been
      // set to 42.
      driver.addBreakpoint(source.path, 2, null, false)
      inferior.start()
      // a host stop has no CudaFocus and goes the ordinary way
      val stop = gdbSession.stops.poll(60, TimeUnit.SECONDS)!!
      assertEquals("main", stop.frame.function)

      // The CUDA thread is built by hand and paired with the frame of the host stop.
      val cudaThread = CudaLLThread(1, 2, "(0,0,0)", "(1,0,0)", 0, 0, 0, 1)
      assertEquals("42", driver.getData(driver.getVariables(cudaThread, stop.frame).single { it.name == "answer" }).value)
      // The script sets $refocused only when cuda gets other than one argument, so a value of 1
      // shows that the variable read sent such a cuda command.
      assertEquals("1", driver.getData(driver.evaluate(stop.thread, stop.frame, "\$refocused", null)).value)
    }
  }
}
