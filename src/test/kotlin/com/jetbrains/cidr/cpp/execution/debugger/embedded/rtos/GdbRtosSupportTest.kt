/*
 * Builds a small C program holding FreeRTOS-shaped kernel data and debugs it under a real gdb with
 * RTOS support set to FreeRTOS. After a breakpoint stop, it checks that the driver lists the tasks
 * as threads named with their state, and that the stop lies in the running task. The test is
 * skipped where gdb or gcc is missing.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded.rtos

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.execution.TrivialInstaller
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBDriverConfiguration
import com.jetbrains.cidr.execution.debugger.backend.gdb.GdbTestSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.TimeUnit

class GdbRtosSupportTest {
  /**
   * True when any PATH entry holds an executable file of that name.
   */
  private fun onPath(tool: String) = System.getenv("PATH").orEmpty().split(File.pathSeparator).any { File(it, tool).canExecute() }

  /** The FreeRTOS kernel data a thread view reads: a running task ready at priority 1 and an idle task delayed. */
  private val freeRtos = """
    typedef struct xLIST_ITEM { struct xLIST_ITEM *pxNext; void *pvOwner; } ListItem_t;
    typedef struct xLIST { unsigned long uxNumberOfItems; ListItem_t xListEnd; } List_t;
    typedef struct tskTaskControlBlock { void *pxTopOfStack; ListItem_t xStateListItem; char pcTaskName[16]; } TCB_t;
    TCB_t idle = {0, {0, 0}, "IDLE"}, blinky = {0, {0, 0}, "blinky"};
    TCB_t *volatile pxCurrentTCB = &blinky;
    List_t pxReadyTasksLists[2];
    List_t xDelayedTaskList1;
    static void put(List_t *list, TCB_t *task) {
      list->uxNumberOfItems = 1;
      list->xListEnd.pxNext = &task->xStateListItem;
      task->xStateListItem.pvOwner = task;
      task->xStateListItem.pxNext = &list->xListEnd;
    }
    int main(void) {
      put(&pxReadyTasksLists[1], &blinky);
      put(&xDelayedTaskList1, &idle);
      return 0;
    }
  """.trimIndent() + "\n"

  @Test
  fun freeRtosTasksBecomeThreadsAndTheStopIsInTheRunningTask(@TempDir dir: File) {
    assumeTrue(onPath("gdb") && onPath("gcc"), "gdb and gcc are needed")
    val source = File(dir, "rtos.c").apply { writeText(freeRtos) }
    val program = File(dir, "rtos")
    val gcc = ProcessBuilder("gcc", "-g", "-O0", "-o", program.path, source.path).redirectErrorStream(true).start()
    assumeTrue(gcc.waitFor(60, TimeUnit.SECONDS) && gcc.exitValue() == 0, "gcc could not build the program")

    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir.toPath())
    // The project's RTOS settings are turned on with FreeRTOS before GdbRtosSupport is configured
    // on the session.
    RtosSettings.getState(project).apply { isRtosEnabled = true; rtosType = RtosType.FREERTOS }
    GdbTestSession(project, GDBDriverConfiguration(), program).use { gdbSession ->
      val driver = gdbSession.driver
      // as CidrDebugProcess.start does: the target is loaded before the configurators run
      val inferior = driver.loadForLaunch(TrivialInstaller(GeneralCommandLine(program.path)), null)
      GdbRtosSupport().configure(gdbSession.process)
      // Waits up to 60 seconds for an empty command, posted after configure, to finish before the
      // breakpoint is added.
      gdbSession.process.postCommand { }.get(60, TimeUnit.SECONDS)
      // The breakpoint is on main's return 0, the seventeenth line of the source, so both lists
      // are filled when it stops.
      driver.addBreakpoint(source.path, 17, null, false)
      inferior.start()
      val stop = gdbSession.stops.poll(60, TimeUnit.SECONDS)!!
      // The stop is reported in blinky, the task pxCurrentTCB points to.
      assertEquals("blinky [READY]", stop.thread.name)
      val threads = driver.threads
      // The running task comes first; idle, held only in the delayed list, is shown as BLOCKED.
      assertEquals(listOf("blinky [READY]", "IDLE [BLOCKED]"), threads.map { it.name })
      // the running task is gdb's thread; the other is known by its control block
      assertEquals(stop.thread.id, threads[0].id)
      // idle's thread id is its control block's address: gdb prints the address cast to long in
      // decimal, which is how the id prints.
      assertEquals(driver.getData(driver.evaluate(stop.thread, stop.frame, "(long)&idle", null)).value, threads[1].id.toString())
    }
  }
}
