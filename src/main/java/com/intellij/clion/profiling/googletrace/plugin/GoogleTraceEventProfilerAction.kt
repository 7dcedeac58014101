package com.intellij.clion.profiling.googletrace.plugin

import com.intellij.clion.profiling.eventtrace.toolwindow.EventTraceToolWindowUi
import com.intellij.clion.profiling.googletrace.toolwindow.CMakeTraceToolWindowUi
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.cidr.cpp.CLionProfilingBundle

/** The link of the traces-found balloon: closes the balloon and shows the traces of the CMake profiles in the Profiler tool window. */
class GoogleTraceEventProfilerAction(private val ui: CMakeTraceToolWindowUi, private val notification: Notification) :
  DumbAwareAction(CLionProfilingBundle.message("profiler.eventtracer.notification.action.show")) {
  override fun actionPerformed(e: AnActionEvent) {
    notification.expire()
    ToolWindowManager.getInstance(ui.project).getToolWindow(EventTraceToolWindowUi.TOOL_WINDOW_ID)?.show(null)
    ui.update()
  }
}
