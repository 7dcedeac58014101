// Stand-in for the host profiler's Linux kernel variable check: reads /proc/sys/kernel values a profiler needs.
package com.intellij.profiler.linux

import com.intellij.execution.ExecutionException
import com.intellij.openapi.project.Project
import java.io.File

/** A kernel variable, the value to set it to, and the check of its current value. */
class KernelVariable(val name: String, val recommendedValue: String, val check: (String) -> Boolean)

sealed class KernelVariablesCheckResult

object AllVariablesValid : KernelVariablesCheckResult()

class HasInvalidVariables(val invalidVariables: List<KernelVariable>) : KernelVariablesCheckResult()

/** A variable that can't be read, or whose check fails or throws, is invalid. */
fun checkKernelVariables(variables: List<KernelVariable>): KernelVariablesCheckResult {
  val invalid = variables.filterNot { variable ->
    val value = runCatching { File("/proc/sys/kernel", variable.name).readText().trim() }.getOrNull()
    value != null && runCatching { variable.check(value) }.getOrDefault(false)
  }
  return if (invalid.isEmpty()) AllVariablesValid else HasInvalidVariables(invalid)
}

class KernelVariablesChangeRequiredException(val result: HasInvalidVariables, val project: Project) :
  ExecutionException("Kernel variables must be changed: " +
                     result.invalidVariables.joinToString { "kernel.${it.name}=${it.recommendedValue}" })
