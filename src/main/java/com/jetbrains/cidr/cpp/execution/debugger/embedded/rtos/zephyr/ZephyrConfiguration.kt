package com.jetbrains.cidr.cpp.execution.debugger.embedded.rtos.zephyr

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.embedded.EmbeddedBundle
import com.jetbrains.cidr.cpp.execution.debugger.embedded.rtos.tryDecodeJsonFromConsoleOutput
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import kotlinx.serialization.Serializable

@Serializable
private class ZephyrConfig(val threadMonitor: Boolean = false)

/**
 * Whether the debugged Zephyr keeps its thread list (CONFIG_THREAD_MONITOR), which the thread view needs. When it
 * does not, the user is told which option to turn on.
 */
fun isZephyrConfigurationComplete(project: Project, driver: DebuggerDriver): Boolean {
  val config = tryDecodeJsonFromConsoleOutput(driver.executeInterpreterCommand(-1, -1, "python rtos_zephyr_config()"),
                                              ZephyrConfig.serializer())
  if (config?.threadMonitor == true) return true
  Notification("RTOS", EmbeddedBundle.message("rtos.zephyr.incomplete.title"),
               EmbeddedBundle.message("rtos.zephyr.incomplete.content"), NotificationType.WARNING).notify(project)
  return false
}
