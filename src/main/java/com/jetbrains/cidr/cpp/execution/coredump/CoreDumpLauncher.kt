/*
 * Launches core dump debugging for a project, using the given parameters and debugger toolchain.
 * Only the debug path works: createProcess always throws, while createDebugProcess hands the
 * session, parameters and toolchain to CidrCoreDumpDebugProcess.create.
 */
package com.jetbrains.cidr.cpp.execution.coredump

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.CommandLineState
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.execution.CidrLauncher
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess

class CoreDumpLauncher(
  private val myProject: Project,
  private val parameters: CidrCoreDumpDebugParameters,
  private val debuggerToolchain: CPPToolchains.Toolchain
) : CidrLauncher() {
  override fun getProject(): Project = myProject

  @Throws(ExecutionException::class)
  override fun createProcess(state: CommandLineState): ProcessHandler? {
    // A plain process launch is unsupported, so a core dump can only be opened through
    // createDebugProcess.
    throw UnsupportedOperationException()
  }

  @Throws(ExecutionException::class)
  override fun createDebugProcess(state: CommandLineState, session: XDebugSession): CidrDebugProcess {
    return CidrCoreDumpDebugProcess.create(session, parameters, debuggerToolchain)
  }
}
