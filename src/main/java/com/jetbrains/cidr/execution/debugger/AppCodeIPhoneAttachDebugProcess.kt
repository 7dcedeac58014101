/*
 * Attaches LLDB to a process already running on an iOS device, rather than launching a new one.
 * createInferior hands the driver's remote-attach loader the stored pid, the bundle or executable
 * path, the architecture id and the search paths. Detach is the default when the session ends. The
 * companion's getExecutableSearchPath can supply the configuration's build directory as a search
 * path.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.TextConsoleBuilder
import com.intellij.openapi.util.text.StringUtil
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.cidr.execution.BuildConfiguration
import com.jetbrains.cidr.execution.Installer
import com.jetbrains.cidr.execution.RunParameters
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriver
import com.jetbrains.cidr.execution.deviceSupport.AMDevice
import java.io.File

class AppCodeIPhoneAttachDebugProcess(parameters: RunParameters,
                                      device: AMDevice,
                                      session: XDebugSession,
                                      private val myPid: Int,
                                      private val myBundleOrExecutablePath: String?,
                                      private val myExecutableSearchPaths: String?,
                                      consoleBuilder: TextConsoleBuilder?,
                                      backendFilterProvider: ConsoleFilterProvider,
                                      allowConcurrentSessions: Boolean) : AppCodeIPhoneDebugProcess(
  parameters, device, session, consoleBuilder, backendFilterProvider, allowConcurrentSessions) {

  override fun isDetachDefault() = true

  override fun createInferior(driver: LLDBDriver,
                              installer: Installer,
                              sysroot: File?,
                              pathMappings: List<DebuggerDriver.PathMapping>,
                              installedCommandLine: GeneralCommandLine): DebuggerDriver.Inferior {
    // A null bundle or executable path becomes an empty string, so the driver never receives null
    // for it.
    val appPath = StringUtil.notNullize(myBundleOrExecutablePath)
    // The architecture id is made non-null the same way, but the executable search paths may stay
    // null.
    return driver.loadForRemoteAttach(appPath, StringUtil.notNullize(myRunParameters.architectureId), installedCommandLine, myPid,
                                      sysroot, pathMappings, myExecutableSearchPaths)
  }

  companion object {
    fun getExecutableSearchPath(buildConfiguration: BuildConfiguration): String? {
      val searchPath = buildConfiguration.getConfigurationBuildDir()
      // Returns null when the build directory is unset or does not exist on disk, so a missing
      // directory is never offered as a search path.
      return if (searchPath == null || !searchPath.exists()) null else searchPath.getAbsolutePath()
    }
  }
}
