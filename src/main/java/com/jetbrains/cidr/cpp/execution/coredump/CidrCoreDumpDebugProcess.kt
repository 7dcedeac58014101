/*
 * Runs a debugger session against a core dump instead of a live process. The companion `create`
 * builds a driver configuration from the chosen debugger toolchain, wraps it in run parameters
 * with an empty command line, and constructs the process. Once the session exists, `doLoadTarget`
 * hands the driver the dump, the optional symbol file and sysroot, and the path mappings.
 * `sessionInitialized` then queues a command that makes the session read-only and sets the startup
 * focus of the frame content.
 */
package com.jetbrains.cidr.cpp.execution.coredump

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.filters.TextConsoleBuilder
import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.execution.ui.layout.LayoutAttractionPolicy
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.cpp.toolchains.createDriverConfiguration
import com.jetbrains.cidr.execution.RunParameters
import com.jetbrains.cidr.execution.TrivialRunParameters
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import java.io.File

class CidrCoreDumpDebugProcess(
  runParameters: RunParameters,
  session: XDebugSession,
  consoleBuilder: TextConsoleBuilder,
  val parameters: CidrCoreDumpDebugParameters
) : CidrDebugProcess(runParameters, session, consoleBuilder) {

  init {
    // Set at construction, so the console flag is off before any session setup runs.
    showConsole = false
  }

  override fun sessionInitialized() {
    super.sessionInitialized()

    // The block is queued on the debugger command queue rather than run at once; its driver
    // argument is not used.
    postCommand { driver ->
      // A core dump cannot be resumed or modified, so the session is made read-only
      val session = this.session
      // Only the implementation class offers `setReadOnly`, so any other session type stays
      // writable.
      if (session is XDebugSessionImpl) {
        session.setReadOnly(true)
      }
      // Registers that the "FrameContent" tab attracts focus for the "startup" condition, once.
      session.ui.defaults.initContentAttraction(
        "FrameContent",
        "startup",
        LayoutAttractionPolicy.FocusOnce(false)
      )
    }
  }

  override fun doLoadTarget(driver: DebuggerDriver): DebuggerDriver.Inferior {
    // Empty strings for the symbol file or the sysroot become null, so the driver gets no file
    // instead of `File("")`. The core dump path is passed as it is, even when empty.
    return driver.loadCoreDump(
      File(parameters.coreDump),
      if (parameters.symbolFile.isEmpty()) null else File(parameters.symbolFile),
      if (parameters.sysroot.isEmpty()) null else File(parameters.sysroot),
      parameters.driverPathMapping()
    )
  }

  companion object {
    /**
     * Callers must handle the declared `ExecutionException`.
     */
    @Throws(ExecutionException::class)
    fun create(
      session: XDebugSession,
      parameters: CidrCoreDumpDebugParameters,
      debuggerToolchain: CPPToolchains.Toolchain
    ): CidrCoreDumpDebugProcess {
      val consoleBuilder: TextConsoleBuilder = TextConsoleBuilderFactory.getInstance().createBuilder(session.project)
      // The driver configuration comes from the selected debugger toolchain, not from a build
      // target.
      val configuration = createDriverConfiguration(
        session.project,
        CPPEnvironment(debuggerToolchain),
        false
      )
      // The blank `GeneralCommandLine` means there is no program to start; the run parameters only
      // carry the driver configuration.
      val runParameters: RunParameters = TrivialRunParameters(configuration, GeneralCommandLine())
      return CidrCoreDumpDebugProcess(runParameters, session, consoleBuilder, parameters)
    }
  }
}
