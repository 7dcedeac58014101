/*
 * Launches debug sessions against a remote target and refuses plain runs. Debugging first checks
 * the toolchain's debugger, then picks a GDB or LLDB driver configuration from its kind. It builds
 * a remote debug process on the EDT and sets up that process's handler before returning it. The
 * parameters given at construction pass unchanged into every debug process this launcher creates.
 */
package com.jetbrains.cidr.cpp.execution.remote

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.CommandLineState
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.application.EDT
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.cidr.cpp.execution.debugger.backend.CLionGDBDriverConfiguration
import com.jetbrains.cidr.cpp.execution.debugger.backend.CLionLLDBDriverConfiguration
import com.jetbrains.cidr.cpp.toolchains.CPPDebugger
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.execution.CidrLauncher
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration
import com.jetbrains.cidr.execution.debugger.remote.CidrRemoteDebugParameters
import com.jetbrains.cidr.execution.debugger.remote.CidrRemoteGDBDebugProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RemoteLauncher(
    private val myProject: Project,
    private val debuggerToolchain: CPPToolchains.Toolchain,
    val parameters: CidrRemoteDebugParameters,
) : CidrLauncher() {
    override fun getProject(): Project {
        return myProject
    }

    @Throws(ExecutionException::class)
    override fun createProcess(state: CommandLineState): ProcessHandler? {
        // Running without the debugger is not supported, so every call throws.
        throw UnsupportedOperationException()
    }

    @Throws(ExecutionException::class)
    override fun createDebugProcess(state: CommandLineState, session: XDebugSession): CidrDebugProcess {
        val dc: DebuggerDriverConfiguration

        // The toolchain's debugger is checked before any driver is chosen; a non-null problem
        // string becomes the ExecutionException message and stops the launch.
        val debuggerProblemString = getToolchainDebuggerProblemString(debuggerToolchain, true)
        if (debuggerProblemString != null) {
            throw ExecutionException(debuggerProblemString)
        }

        // Both GDB kinds share one driver configuration type; the two false flags go unchanged to
        // either constructor.
        dc = when (debuggerToolchain.debuggerKind) {
            CPPDebugger.Kind.BUNDLED_GDB,
            CPPDebugger.Kind.CUSTOM_GDB
                -> CLionGDBDriverConfiguration(project, debuggerToolchain, false, false)

            CPPDebugger.Kind.BUNDLED_LLDB
                -> CLionLLDBDriverConfiguration(project, debuggerToolchain, false, false)
        }

        // The calling thread blocks while the process object is built on the EDT, and cancelling
        // the surrounding progress cancels this wait.
        val process = runBlockingCancellable {
            withContext(Dispatchers.EDT) {
                CidrRemoteGDBDebugProcess(dc, parameters, session, state.consoleBuilder)
            }
        }

        // The handler exists only once the process is built, so it is configured here, using the
        // process's own detach default.
        configProcessHandler(process.processHandler, process.isDetachDefault, false, project)
        return process
    }
}
