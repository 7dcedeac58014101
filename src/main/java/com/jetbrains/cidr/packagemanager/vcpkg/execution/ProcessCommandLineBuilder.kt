package com.jetbrains.cidr.packagemanager.vcpkg.execution

import com.intellij.execution.process.ProcessListener
import java.io.File

/**
 * One command line to run: the program type, the directory it runs in, its arguments, the
 * listeners of its output and the environment variables it gets on top of the usual ones. The with*
 * functions give changed copies.
 */
class ProcessCommandLineBuilder(
  val commandLineType: ProcessCommandLineType,
  val workDirectory: File?,
  val parameters: List<String> = listOf(),
  listeners: List<ProcessListener> = listOf(),
  customParameters: Map<String, String> = mapOf(),
  val timeMilliseconds: Int? = null,
  val executionId: Long? = null,
  val isForcedNinjaCMake: Boolean = false,
) {
  val processListeners: List<ProcessListener> = listeners
  val additionalEnvironment: Map<String, String> = customParameters

  private fun copy(
    parameters: List<String> = this.parameters,
    executionId: Long? = this.executionId,
    isForcedNinjaCMake: Boolean = this.isForcedNinjaCMake,
  ) = ProcessCommandLineBuilder(commandLineType, workDirectory, parameters, processListeners, additionalEnvironment,
                                timeMilliseconds, executionId, isForcedNinjaCMake)

  fun withAdditionalParameters(additional: Array<String>): ProcessCommandLineBuilder = copy(parameters = parameters + additional)

  fun withForcedCMakeNinja(forced: Boolean): ProcessCommandLineBuilder = copy(isForcedNinjaCMake = forced)

  fun withExecutionId(id: Long): ProcessCommandLineBuilder = copy(executionId = id)

  override fun toString(): String = "$commandLineType ${parameters.joinToString(" ")}"
}
