// Stand-in for the host platform's executeState: runs a prepared state with a runner and gives the descriptor of what it started.
@file:JvmName("ExecuteStateKt")
package com.intellij.execution.runners

import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.ui.RunContentDescriptor

fun executeState(state: RunProfileState, environment: ExecutionEnvironment, runner: ProgramRunner<*>): RunContentDescriptor? {
  val result = state.execute(environment.executor, runner) ?: return null
  return RunContentDescriptor(result.executionConsole, result.processHandler, null, environment.runProfile.name)
}
