/*
 * Provides a CLion runner that serves the project's selected debug target. It refuses to run when
 * the profile is not a RunConfiguration or when the native target is selected. Before a debug
 * session starts, it lets the selected target rewrite the command-line state and then hands that
 * state to the base runner.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.components.service
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.jetbrains.cidr.cpp.execution.CLionRunner
import com.jetbrains.cidr.execution.CidrCommandLineState

class DebugTargetRunner : CLionRunner() {
  override fun getRunnerId() = "DebugTargetsRunner"

  override fun canRun(executorId: String, profile: RunProfile): Boolean {
    // Profiles that are not run configurations have no project, so this runner declines them.
    val project = (profile as? RunConfiguration)?.project ?: return false
    val debugTargetService = project.service<DebugTargetService>()
    if (debugTargetService.selectedDebugTarget == NativeDebugTarget) return false
    return super.canRun(executorId, profile)
  }

  override fun startDebugSession(
    state: CidrCommandLineState,
    env: ExecutionEnvironment,
    muteBreakpoints: Boolean,
    vararg listeners: XDebugSessionListener
  ): XDebugSession {
    val project = env.project
    val debugTargetService = project.service<DebugTargetService>()
    // The state returned by the selected target replaces the original state for the rest of the
    // session start.
    val newState = debugTargetService.selectedDebugTarget.modifyCommandLineState(state, env)
    return super.startDebugSession(newState, env, muteBreakpoints, *listeners)
  }
}
