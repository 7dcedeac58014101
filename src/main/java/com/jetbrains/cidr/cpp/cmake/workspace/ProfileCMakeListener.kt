/*
 * This CMake listener is bound to one profile and its console tab index. Messages, with or without
 * a fix, go to that tab. Before that, error and fatal-error messages are logged through the
 * statistics collector's ERROR event. attachTo connects the same tab to a process handler together
 * with the profile and project path.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.execution.process.ProcessHandler
import com.jetbrains.cidr.cpp.cmake.model.CMakeListener
import com.jetbrains.cidr.cpp.cmake.model.CMakeMessage
import com.jetbrains.cidr.cpp.cmake.model.CMakeMessage.MessageLevel
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeStatisticsCollector.ERROR

internal class ProfileCMakeListener(private val workspace: CMakeWorkspace,
                                   private val index: Int,
                                   private val profileInfo: CMakeProfileInfo) : CMakeListener {
  override fun message(message: CMakeMessage) {
    // Only the ERROR and FATAL_ERROR levels are logged; every other level is only reported.
    if (message.level == MessageLevel.ERROR || message.level == MessageLevel.FATAL_ERROR) {
      ERROR.log(workspace.myProject)
    }
    // If the console is null, the message is dropped, but any error has already been logged above.
    workspace.myOutputConsole?.reportMessage(index, message)
  }

  override fun messageWithFix(message: CMakeMessage, fix: CMakeOutputConsole.Fix) {
    if (message.level == MessageLevel.ERROR || message.level == MessageLevel.FATAL_ERROR) {
      ERROR.log(workspace.myProject)
    }
    workspace.myOutputConsole?.reportMessage(index, message, fix)
  }

  override fun attachTo(handler: ProcessHandler) {
    workspace.myOutputConsole?.attachConsoleToProcess(index, profileInfo, workspace.getProjectPathOrNull(), handler)
  }
}
