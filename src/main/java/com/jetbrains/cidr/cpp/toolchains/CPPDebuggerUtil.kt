/*
 * Picks the debugger driver configuration for a toolchain environment. Custom debuggers are looked
 * up by id among providers, which then build the configuration. Other kinds get the LLDB or GDB
 * configuration directly, and every path passes the elevated and terminal flags through unchanged.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.execution.ExecutionException
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import com.jetbrains.cidr.cpp.execution.debugger.backend.CLionGDBDriverConfiguration
import com.jetbrains.cidr.cpp.execution.debugger.backend.CLionLLDBDriverConfiguration
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration

/**
 * Generates Java overloads so Java callers can leave out the trailing flags, which default to
 * false.
 */
@JvmOverloads
fun createDriverConfiguration(project: Project, environment: CPPEnvironment, isElevated: Boolean = false, isEmulateTerminal: Boolean = false): DebuggerDriverConfiguration {
  if (environment.toolchain.debuggerKind == CPPDebugger.Kind.CUSTOM_DEBUGGER) {
    val providerId = environment.toolchain.debugger.customDebuggerId
    // If no provider matches the id, the launch fails with an ExecutionException naming that id,
    // with no fallback to LLDB or GDB.
    val provider = CLionToolchainDebuggerProvider.findDebugger(providerId)
                   ?: throw ExecutionException(CLionExecutionBundle.message("debugger.provider.not.found", providerId))
    return provider.createDriverConfiguration(project, environment, isElevated, isEmulateTerminal)
  }
  // Any non-custom kind whose isLLDB is false, not only GDB itself, gets the GDB configuration.
  return if (environment.toolchain.debuggerKind.isLLDB)
    CLionLLDBDriverConfiguration(project, environment, isElevated, isEmulateTerminal)
  else
    CLionGDBDriverConfiguration(project, environment, isElevated, isEmulateTerminal)
}
