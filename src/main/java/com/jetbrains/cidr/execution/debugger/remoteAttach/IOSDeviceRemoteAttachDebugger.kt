/*
 * Starts an LLDB debug session attached to a process running on an iOS device. attachDebugSession
 * first checks the host type and builds run parameters bound to the device. It then tries to
 * derive an executable search path from the selected run configuration's build settings for that
 * device. Finally it opens a debug tab whose starter creates and starts an
 * AppCodeIPhoneAttachDebugProcess. The constructor is private, so the companion's INSTANCE is the
 * only object.
 */
package com.jetbrains.cidr.execution.debugger.remoteAttach

import com.intellij.execution.ExecutionException
import com.intellij.execution.RunManager
import com.intellij.execution.process.ProcessInfo
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.attach.XAttachDebugger
import com.intellij.xdebugger.attach.XAttachHost
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.execution.AppCodeRemoteAttachInstaller
import com.jetbrains.cidr.execution.AppCodeRunConfiguration
import com.jetbrains.cidr.execution.BuildConfiguration
import com.jetbrains.cidr.execution.BuildDestination
import com.jetbrains.cidr.execution.CidrDebugConsoleFilterProvider
import com.jetbrains.cidr.execution.Installer
import com.jetbrains.cidr.execution.OCConsoleBuilder
import com.jetbrains.cidr.execution.RunParameters
import com.jetbrains.cidr.execution.debugger.AppCodeIPhoneAttachDebugProcess
import com.jetbrains.cidr.execution.debugger.backend.AppCodeLLDBDriverConfiguration
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration
import com.jetbrains.cidr.execution.deviceSupport.AMDevice
import java.io.File

class IOSDeviceRemoteAttachDebugger private constructor() : XAttachDebugger {
  override fun getDebuggerDisplayName(): String {
    return LLDB_NAME
  }

  override fun attachDebugSession(project: Project, hostInfo: XAttachHost, processInfo: ProcessInfo) {
    // Any other host kind is rejected with a localized ExecutionException before any session is
    // created.
    if (hostInfo !is IOSDeviceHost) {
      throw ExecutionException(AppCodeBundle.message("dialog.message.only.ios.devices.supported"))
    }
    val pid = processInfo.pid
    val device = hostInfo.device
    val runParameters: RunParameters = createRunParameters(project, device)
    // The selected run configuration only supplies build information. If none is selected, or it
    // is not an AppCodeRunConfiguration, every value derived from it below is null.
    val selectedConfiguration = RunManager.getInstance(project).selectedConfiguration
    val selectedRunConfiguration = selectedConfiguration?.configuration as? AppCodeRunConfiguration

    val destinations = selectedRunConfiguration?.destinations
    // Takes the first destination whose device equals the attached one. If none matches,
    // destination is null and is passed as-is to getBuildConfiguration.
    val destination = destinations?.find { dest: BuildDestination -> dest.getDevice() == device }
    val likelyBuildConfiguration = selectedRunConfiguration?.getBuildConfiguration(destination)

    // Stays null when no build configuration was found, and that null is handed on to the debug
    // process.
    val execSearchPath = likelyBuildConfiguration?.let { buildConfiguration: BuildConfiguration ->
      AppCodeIPhoneAttachDebugProcess.getExecutableSearchPath(buildConfiguration)
    }

    val sessionName = AppCodeBundle.message("debug.remoteAttach.sessionTitle",
                                            processInfo.executableDisplayName, pid, hostInfo.deviceName)
    // The starter runs when the session is created. It builds a new console builder and filter on
    // each call and starts the process before returning it to the session.
    XDebuggerManager.getInstance(project)
      .startSessionAndShowTab(sessionName, AllIcons.Actions.StartDebugger, null, false, object : XDebugProcessStarter() {
        override fun start(session: XDebugSession): XDebugProcess {
          val consoleBuilder = TextConsoleBuilderFactory.getInstance().createBuilder(
            project)
          val consoleFilter: ConsoleFilterProvider = CidrDebugConsoleFilterProvider(null, OCConsoleBuilder.getProjectBaseDir(project))
          val process = AppCodeIPhoneAttachDebugProcess(runParameters, device, session, pid, "", execSearchPath, consoleBuilder, consoleFilter, true)
          process.start()
          return process
        }
      })
  }

  /**
   * Each getter builds a new object on every call, bound to the given project and device.
   */
  private fun createRunParameters(project: Project, device: AMDevice): RunParameters {
    return object : RunParameters() {
      override fun getInstaller(): Installer {
        val tty = ""
        val commandLine = GeneralCommandLine(tty)
        return AppCodeRemoteAttachInstaller(project, File(tty), device, commandLine)
      }

      override fun getDebuggerDriverConfiguration(): DebuggerDriverConfiguration {
        return AppCodeLLDBDriverConfiguration(project, null)
      }

      /**
       * The architecture id is whatever CPU architecture the device reports.
       */
      override fun getArchitectureId(): String? {
        return device.getCpuArchitecture()
      }
    }
  }

  companion object {
    @NlsSafe
    private const val LLDB_NAME = "LLDB"

    /**
     * The single instance, returned by IOSDeviceDebuggerProvider for every process on an iOS
     * device host.
     */
    val INSTANCE: IOSDeviceRemoteAttachDebugger = IOSDeviceRemoteAttachDebugger()
  }
}
