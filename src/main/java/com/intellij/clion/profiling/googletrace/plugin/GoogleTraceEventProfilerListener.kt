/*
 * After each finished CMake workspace reload, offers the collected google-trace profiling results
 * in a balloon. The tool-window UI is created once, when the listener is built, and only if the
 * registry flag is on. Canceled reloads and reloads that leave the UI empty are ignored. A
 * background task then checks whether every successful trace file container's host-machine path is
 * missing on disk. It shows an error balloon if so and an info balloon otherwise, and both
 * balloons carry an action built from the UI and the balloon.
 */
package com.intellij.clion.profiling.googletrace.plugin

import com.jetbrains.cidr.cpp.CLionProfilingBundle
import com.intellij.clion.profiling.eventtrace.toolwindow.EventTraceToolWindowUi
import com.intellij.clion.profiling.googletrace.fus.GoogleTraceUsageCollector
import com.intellij.clion.profiling.googletrace.toolwindow.CMakeTraceToolWindowUi
import com.intellij.notification.NotificationType
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.registry.Registry
import com.intellij.profiler.ProfilerToolWindowManager
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspaceListener
import java.nio.file.Files

class GoogleTraceEventProfilerListener(val project: Project) : CMakeWorkspaceListener {
  val ui: CMakeTraceToolWindowUi? = if (Registry.`is`("google.trace.event.profiler.enabled")) CMakeTraceToolWindowUi(project) else null
  override fun reloadingFinished(canceled: Boolean) {
    // The flag is read again on every reload, separately from the check that decided at
    // construction whether ui exists.
    if (!Registry.`is`("google.trace.event.profiler.enabled")) return
    if (ui == null || ui.isEmpty() || canceled) return
    GoogleTraceUsageCollector.notificationOpened.log(project)
    ProfilerToolWindowManager.getInstance(project).getAllTabs()
    val title = CLionProfilingBundle.message("profiler.eventracer.googletrace.checking.files.to.existence")
    object : Task.Backgroundable(project, title) {

      override fun run(indicator: ProgressIndicator) {
        // ui is a val already checked to be non-null before the task is queued. all returns true
        // on an empty list, so when there are no successful containers the error balloon is shown
        // as well.
        val isAllCorrectProfilesIsBroken = ui!!.getProfiles().values.filterIsInstance<EventTraceToolWindowUi.SuccessfulEventTraceFileContainer>()
          .all {
            val hostMachinePath = it.hostMachinePath
            !Files.exists(hostMachinePath)
          }
        val profilerToolWindow = ProfilerToolWindowManager.getInstance(project)
        if (isAllCorrectProfilesIsBroken) {
          profilerToolWindow.showBalloon(CLionProfilingBundle.message("profiler.eventtracer.notification.content.cmake.files.not.found.name"),
                                         CLionProfilingBundle.message("profiler.eventtracer.notification.content.cmake.files.not.found.content"),
                                         NotificationType.ERROR) { it.addAction(GoogleTraceEventProfilerAction(ui, it)) }
        }
        else profilerToolWindow.showBalloon(CLionProfilingBundle.message("profiler.eventtracer.notification.content.cmake.google.trace.format.profiling.info.found"),
                                            MessageType.INFO) {
          it.addAction(GoogleTraceEventProfilerAction(ui, it))
        }
      }
    }.queue()
  }
}
