// Stand-in for the host profiler's settings validators: each gives the error a misconfigured profiler setting causes, or null.
package com.intellij.profiler

import com.intellij.execution.ExecutionException
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import java.io.File

/** A profiler setting is wrong; the page to fix it is named by its configurable class. */
open class MisConfiguredException(
  message: String,
  val project: Project,
  val configurableClass: Class<out Configurable>
) : ExecutionException(message)

fun validateLocalPath(path: String, name: String, project: Project, configurableClass: Class<out Configurable>): MisConfiguredException? = when {
  path.isBlank() -> MisConfiguredException("$name is not specified", project, configurableClass)
  !File(path).isFile -> MisConfiguredException("$name is not found: $path", project, configurableClass)
  else -> null
}

fun validateFrequency(frequency: Int, project: Project, configurableClass: Class<out Configurable>): MisConfiguredException? =
  if (frequency <= 0) MisConfiguredException("Sampling frequency must be positive: $frequency", project, configurableClass) else null

fun validateOutputDirectory(path: String, project: Project, configurableClass: Class<out Configurable>): MisConfiguredException? =
  if (path.isNotBlank() && !File(path).isDirectory) MisConfiguredException("Output directory is not found: $path", project, configurableClass) else null
