/*
 * Drives a real gdb through the driver on small C programs built with gcc. One run stops at a
 * breakpoint, reads the frame, a variable, an expression and the registers, then resumes to the
 * exit. Another loads a core file made by gdb and drops it. Events queues stops and exits and
 * collects program output, the tests poll those queues with a timeout, and the driver is exited in
 * finally.
 */
package com.jetbrains.cidr.execution.debugger.backend.gdb

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.idea.startApplication
import com.intellij.openapi.util.Key
import com.jetbrains.cidr.ArchitectureType
import com.jetbrains.cidr.execution.TrivialInstaller
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class GDBDriverTest {
  init {
    // the driver traces its commands with the application's tracer service
    startApplication(emptyList())
  }

  private fun onPath(tool: String) = System.getenv("PATH").orEmpty().split(File.pathSeparator).any { File(it, tool).canExecute() }

  /**
   * Hands driver callbacks to the test: stops with their breakpoint number and exit statuses go to
   * blocking queues, and target output is appended to a synchronized StringBuffer.
   */
  private class Events : DebuggerDriver.Handler {
    val stops = LinkedBlockingQueue<Pair<DebuggerDriver.StopPlace, Int>>()
    val ends = LinkedBlockingQueue<DebuggerDriver.ExitStatus>()
    val output = StringBuffer()

    override fun handleBreakpoint(stopPlace: DebuggerDriver.StopPlace, index: Int) {
      stops.add(stopPlace to index)
    }

    override fun handleTargetTerminated(exitStatus: DebuggerDriver.ExitStatus) {
      ends.add(exitStatus)
    }

    override fun handleTargetOutput(text: String, type: Key<*>) {
      output.append(text)
    }
  }

  @Test
  fun stopsAtBreakpointReadsFrameAndVariableThenRunsToTheEnd(@TempDir dir: File) {
    assumeTrue(onPath("gdb") && onPath("gcc"), "gdb and gcc are needed")
    val source = File(dir, "prog.c")
    // The program prints "answer 42" and exits with 3, and the end of the test checks both.
    source.writeText("#include <stdio.h>\nint main(void) {\n  int answer = 42;\n  printf(\"answer %d\\n\", answer);\n  return 3;\n}\n")
    val program = File(dir, "prog")
    val gcc = ProcessBuilder("gcc", "-g", "-O0", "-o", program.path, source.path).redirectErrorStream(true).start()
    assumeTrue(gcc.waitFor(60, TimeUnit.SECONDS) && gcc.exitValue() == 0, "gcc could not build the program")

    val events = Events()
    val driver = GDBDriverConfiguration().createDriver(events, ArchitectureType.UNKNOWN)
    // The process handler reports gdb's output only after startNotify, so it is called before any
    // command is sent.
    driver.processHandler.startNotify()
    try {
      val inferior = driver.loadForLaunch(TrivialInstaller(GeneralCommandLine(program.path)), null)
      val breakpoint = driver.addBreakpoint(source.path, 3, null, false)
      assertEquals(1, breakpoint.breakpointLocations.size)

      inferior.start()
      val (stopPlace, number) = events.stops.poll(60, TimeUnit.SECONDS)!!
      // The number passed to handleBreakpoint is the id of the breakpoint that was added.
      assertEquals(breakpoint.breakpoint.id, number)
      assertEquals("main", stopPlace.frame.function)
      assertEquals(3, stopPlace.frame.line) // 0-based: the line of printf
      assertEquals(DebuggerDriver.TargetState.SUSPENDED, driver.state)

      val answer = driver.getVariables(stopPlace.thread, stopPlace.frame).single { it.name == "answer" }
      assertEquals("42", driver.getData(answer).value)
      assertEquals("int", driver.evaluate(stopPlace.thread, stopPlace.frame, "answer + 1", null).type)
      // an expression GDB cannot evaluate is the command's error, not the session's
      assertThrows(DebuggerCommandException::class.java) { driver.evaluate(stopPlace.thread, stopPlace.frame, "no_such_name", null) }
      // gdb shows the architecture as "auto": it is read from the console inside the registers' command
      assertTrue(driver.getRegisters(stopPlace.thread, stopPlace.frame).isNotEmpty())

      // After resume the program runs past printf to its return of 3.
      assertTrue(driver.resume())
      val exit = events.ends.poll(60, TimeUnit.SECONDS)!!
      assertEquals(3, exit.exitCode)
      // The collected output doubles as the failure message.
      assertTrue(events.output.contains("answer 42"), events.output.toString())
    }
    finally {
      driver.exit()
    }
  }

  @Test
  fun theEndOfACoreFileIsNoSignal(@TempDir dir: File) {
    assumeTrue(onPath("gdb") && onPath("gcc"), "gdb and gcc are needed")
    File(dir, "prog.c").writeText("int main(void) {\n  int answer = 42;\n  return answer;\n}\n")
    val core = File(dir, "core")
    val make = ProcessBuilder("sh", "-c", "gcc -g -O0 -o prog prog.c && gdb -batch -ex 'break 3' -ex run -ex 'generate-core-file core' ./prog")
      .directory(dir).redirectErrorStream(true).redirectOutput(File(dir, "make.log")).start()
    // The test is skipped when the core file has not appeared within the minute.
    assumeTrue(make.waitFor(60, TimeUnit.SECONDS) && core.isFile, "no core file could be made")

    val events = Events()
    val driver = GDBDriverConfiguration().createDriver(events, ArchitectureType.UNKNOWN)
    driver.processHandler.startNotify()
    try {
      // The core, the program it came from, a null and an empty list are passed, and start opens
      // the core.
      driver.loadCoreDump(core, File(dir, "prog"), null, emptyList()).start()
      // gdb drops the core as it does at its exit: its thread group exits with no exit code, and no process was killed
      driver.executeInterpreterCommand("core-file")
      val end = events.ends.poll(60, TimeUnit.SECONDS)!!
      assertNull(end.signal, end.toString())
      // The printed status serves as the failure message for both checks.
      assertNull(end.exitCode, end.toString())
    }
    finally {
      driver.exit()
    }
  }
}
