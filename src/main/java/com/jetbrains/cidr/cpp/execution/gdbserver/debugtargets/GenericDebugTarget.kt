/*
 * Adapts a debug-target run configuration into a debug target that launches through
 * DebugTargetLauncher. It replaces the incoming command-line state with a new one whose launcher
 * holds the original state, the environment and the configuration's parameters.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.util.ProgramParametersUtil
import com.intellij.util.PathUtilRt
import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.cidr.execution.CidrCommandLineState
import icons.ClionExecutionIcons
import javax.swing.Icon

class GenericDebugTarget(private val debugTargetParameters: DebugTargetParameters) :
	DebugTarget(debugTargetParameters.name) {

	override fun modifyCommandLineState(state: CidrCommandLineState, env: ExecutionEnvironment): CidrCommandLineState {
		// A blank configured working directory falls back to the server executable's folder, so
		// /opt/tools/gdbserver gives /opt/tools, and a null result throws.
		val executableFolder =
			ProgramParametersUtil.getWorkingDir(debugTargetParameters, env.project, /* module = */ null)!!
				.ifBlank { PathUtilRt.getParentPath(debugTargetParameters.serverExecutable) }
		// Missing program parameters give an empty argument list instead of parsing null.
		val commandLineArguments =
			debugTargetParameters.programParameters?.let { ParametersListUtil.parse(it) } ?: emptyList()
		GeneralCommandLine(debugTargetParameters.serverExecutable)
			.withParameters(commandLineArguments)
			.withWorkDirectory(executableFolder)
			.withEnvironment(debugTargetParameters.envs as Map<String, String>)

		return CidrCommandLineState(env, DebugTargetLauncher(state, env, debugTargetParameters))
	}

	override val icon: Icon = ClionExecutionIcons.DebugTargetController
}
