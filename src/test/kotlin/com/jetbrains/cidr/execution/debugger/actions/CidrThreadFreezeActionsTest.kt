/*
 * Compiles a two-thread C program with gcc and runs it under gdb through GdbTestSession until a
 * breakpoint in main stops it. It then runs Freeze Other Threads and Unfreeze All Threads on the
 * stopped thread. The per-thread frozen flags are read from the driver after each action. The test
 * is skipped where gdb or gcc is missing or the build fails.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.cidr.execution.TrivialInstaller
import com.jetbrains.cidr.execution.debugger.CidrStackFrame
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBDriverConfiguration
import com.jetbrains.cidr.execution.debugger.backend.gdb.GdbTestSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.TimeUnit

/** Freeze Other Threads and Unfreeze All Threads on the selected frame's thread, with real gdb. */
class CidrThreadFreezeActionsTest {
  /**
   * The same PATH scan as in the Jump to Line test: true when some PATH directory holds an
   * executable of that name.
   */
  private fun onPath(tool: String) = System.getenv("PATH").orEmpty().split(File.pathSeparator).any { File(it, tool).canExecute() }

  @Test
  fun `only the selected thread is left running until all are unfrozen`(@TempDir dir: File) {
    assumeTrue(onPath("gdb") && onPath("gcc"), "gdb and gcc are needed")
    val source = File(dir, "prog.c")
    // The worker thread loops in pause() and never ends, so at the breakpoint the process holds
    // exactly two threads: main and the worker.
    source.writeText("""
      #include <pthread.h>
      #include <unistd.h>
      static void *work(void *arg) { for (;;) pause(); return arg; }
      int main(void) {
        pthread_t t;
        pthread_create(&t, 0, work, 0);
        sleep(1);
        return 0;
      }
    """.trimIndent() + "\n")
    val program = File(dir, "prog")
    // -pthread is needed to build against pthread_create.
    val gcc = ProcessBuilder("gcc", "-g", "-O0", "-pthread", "-o", program.path, source.path).redirectErrorStream(true).start()
    assumeTrue(gcc.waitFor(60, TimeUnit.SECONDS) && gcc.exitValue() == 0, "gcc could not build the program")

    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir.toPath())
    GdbTestSession(project, GDBDriverConfiguration(), program).use { gdbSession ->
      val driver = gdbSession.driver
      val inferior = driver.loadForLaunch(TrivialInstaller(GeneralCommandLine(program.path)), null)
      // The breakpoint is placed after pthread_create, so the worker exists by the time main
      // stops.
      driver.addBreakpoint(source.path, 7, null, false)
      inferior.start()
      val stop = gdbSession.stops.poll(60, TimeUnit.SECONDS)!!
      // Both actions act on the selected frame's thread, taken from the session's current frame.
      gdbSession.currentFrame = CidrStackFrame(gdbSession.process, stop.thread, stop.frame)
      // The context carries only the debug session; the actions reach the thread through it.
      val context = SimpleDataContext.builder().add(XDebugSession.DATA_KEY, gdbSession.process.session).build()
      // Each call builds a fresh event from the same context and runs the action by its registered
      // id, without update.
      fun perform(id: String) = ActionManager.getInstance().getAction(id)!!.actionPerformed(AnActionEvent.createFromDataContext("test", null, context))
      // Maps each thread id to its frozen flag, in the driver's thread order; if an id repeated,
      // the later entry would win.
      fun frozen() = driver.threads.associate { it.id to it.isFrozen }

      perform("CidrDebugger.FreezeOtherThreads")
      val held = frozen()
      // Both threads must be listed: main and the worker.
      assertEquals(2, held.size)
      // The expected list holds true for every thread except the stopped one, in the map's order.
      // Only the selected thread is left running.
      assertEquals(held.keys.map { it != stop.thread.id }, held.values.toList())

      perform("CidrDebugger.UnfreezeAllThreads")
      // After unfreezing, every flag of the two threads is false.
      assertEquals(listOf(false, false), frozen().values.toList())
    }
  }
}
