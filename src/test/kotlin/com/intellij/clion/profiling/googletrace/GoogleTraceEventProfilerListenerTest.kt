/*
 * Checks the balloon that the trace profiler listener shows when a CMake reload finishes. It is an
 * error while the profile's trace file does not exist and information once the file exists. The
 * system property that enables the profiler is set only after the first workspace reload and is
 * cleared at the end.
 */
package com.intellij.clion.profiling.googletrace

import com.intellij.clion.profiling.googletrace.plugin.GoogleTraceEventProfilerAction
import com.intellij.clion.profiling.googletrace.plugin.GoogleTraceEventProfilerListener
import com.intellij.idea.startApplication
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class GoogleTraceEventProfilerListenerTest {
  /**
   * Reports a finished reload, then polls the shown notifications for up to ten seconds for one
   * carrying the profiler action. The match is expired before it is returned, so the next call
   * cannot find it again.
   */
  private fun balloonOf(listener: GoogleTraceEventProfilerListener): Notification {
    listener.reloadingFinished(false)
    val deadline = System.currentTimeMillis() + 10_000
    // Polls every 20 ms until the deadline; if nothing matches by then, the test fails.
    while (System.currentTimeMillis() < deadline) {
      Notification.getShown().toList().firstOrNull { n -> n.actions.any { it is GoogleTraceEventProfilerAction } }?.let { it.expire(); return it }
      Thread.sleep(20)
    }
    throw AssertionError("no balloon")
  }

  @Test
  fun theBalloonAfterAReloadTellsWhetherTheTraceWasWritten(@TempDir dir: Path) {
    try {
      startApplication(emptyList())
      val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
      val trace = dir.resolve("trace.json")
      CMakeSettings.getInstance(project).profiles =
        listOf(CMakeSettings.Profile("Traced", generationOptions = "--profiling-format=google-trace --profiling-output=$trace"))
      // The registered listener hears this reload on the workspace topic too; with the flag still off it shows nothing.
      CMakeWorkspace.getInstance(project).scheduleReload(false)
      // The property is set before the listener is constructed.
      System.setProperty("google.trace.event.profiler.enabled", "true")
      val listener = GoogleTraceEventProfilerListener(project)

      // The trace file does not exist yet.
      assertEquals(NotificationType.ERROR, balloonOf(listener).type)
      // Writing an empty JSON array creates the trace file.
      trace.toFile().writeText("[]")
      assertEquals(NotificationType.INFORMATION, balloonOf(listener).type)
    }
    finally {
      // Cleared even on failure, so the flag does not leak into other tests.
      System.clearProperty("google.trace.event.profiler.enabled")
    }
  }
}
