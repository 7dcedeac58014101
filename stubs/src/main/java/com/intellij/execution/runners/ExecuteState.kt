// Stand-in for the host platform's executeState: runs a prepared state with a runner; nothing is started without a running IDE.
@file:JvmName("ExecuteStateKt")
package com.intellij.execution.runners

import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.ui.RunContentDescriptor

fun executeState(state: RunProfileState, environment: ExecutionEnvironment, runner: ProgramRunner<*>): RunContentDescriptor? = null
