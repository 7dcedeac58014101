/*
 * Runs GDB against a remote target described by CidrRemoteDebugParameters. Loading the target
 * expands the remote command, symbol file and sysroot for the current project. It then passes
 * them, with the parameters' path mapping, to the driver's remote load, which returns the
 * inferior. Stopping defaults to detaching.
 */
package com.jetbrains.cidr.execution.debugger.remote

import com.intellij.execution.ExecutionException
import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.TextConsoleBuilder
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration
import java.io.File

class CidrRemoteGDBDebugProcess @Throws(ExecutionException::class) constructor(
  driverConfiguration: DebuggerDriverConfiguration,
  val parameters: CidrRemoteDebugParameters,
  session: XDebugSession,
  consoleBuilder: TextConsoleBuilder,
  backendFilterProvider: ConsoleFilterProvider = ConsoleFilterProvider { emptyArray<Filter>() }
) : CidrDebugProcess(createParams(driverConfiguration), session, consoleBuilder, backendFilterProvider) {
  override fun isDetachDefault() = true

  @Throws(ExecutionException::class)
  override fun doLoadTarget(driver: DebuggerDriver): DebuggerDriver.Inferior {
    val remoteCommand = parameters.expandRemoteCommand(project)
    // An unset symbol file or sysroot is passed to the driver as null. Otherwise the setting is
    // expanded against the project before it becomes a File.
    val symbolFile = if (parameters.symbolFile.isEmpty()) null else File(parameters.expandSymbolFile(project))
    val sysrootFile = if (parameters.sysroot.isEmpty()) null else File(parameters.expandSysroot(project))

    return driver.loadForRemote(remoteCommand, symbolFile, sysrootFile, parameters.driverPathMapping())
  }
}
