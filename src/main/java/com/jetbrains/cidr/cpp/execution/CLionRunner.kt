package com.jetbrains.cidr.cpp.execution

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.cidr.cpp.execution.coredump.CidrCoreDumpRunConfiguration
import com.jetbrains.cidr.execution.CidrCommandLineState
import com.jetbrains.cidr.execution.CidrRunner

/**
 * Runs and debugs the C/C++ run configurations (and debugs the core dump ones): a run starts the state's process, a debug run starts a debug
 * session whose process the state's launcher creates.
 */
open class CLionRunner : CidrRunner() {
  override fun getRunnerId(): String = RUNNER_ID

  override fun canRun(executorId: String, profile: RunProfile): Boolean {
    return (executorId == DefaultRunExecutor.EXECUTOR_ID || executorId == DefaultDebugExecutor.EXECUTOR_ID) &&
           profile is CLionRunConfiguration<*, *> ||
           executorId == DefaultDebugExecutor.EXECUTOR_ID && profile is CidrCoreDumpRunConfiguration
  }

  override fun doExecute(state: RunProfileState, environment: ExecutionEnvironment): RunContentDescriptor? {
    if (state is CidrCommandLineState && environment.executor.id == DefaultDebugExecutor.EXECUTOR_ID) {
      return startDebugSession(state, environment, false).runContentDescriptor
    }
    return super.doExecute(state, environment)
  }

  /** Starts the debug session of the state; with [muteBreakpoints] its breakpoints start inactive. */
  open fun startDebugSession(state: CidrCommandLineState,
                             env: ExecutionEnvironment,
                             muteBreakpoints: Boolean,
                             vararg listeners: XDebugSessionListener): XDebugSession {
    val session = XDebuggerManager.getInstance(env.project).startSession(env, object : XDebugProcessStarter() {
      override fun start(session: XDebugSession): XDebugProcess = state.launcher.startDebugProcess(state, session)
    })
    if (muteBreakpoints) session.setBreakpointsMuted(true)
    listeners.forEach { session.addSessionListener(it) }
    return session
  }

  companion object {
    /** The id the run configuration extensions know this runner by. */
    const val RUNNER_ID: String = "CPPAppRunner"
  }
}
