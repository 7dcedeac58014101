package com.jetbrains.cidr.execution

import com.intellij.execution.filters.Filter
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.execution.console.CidrPathConsoleFilter
import java.io.File
import java.nio.file.Path

/**
 * The filter that turns the paths a toolchain's tools print into links: paths are mapped through
 * the environment of the named toolchain (the default one for null) and taken against the project
 * directory.
 */
fun getFilterForToolchain(toolchainName: String?, project: Project): Filter {
  val baseDir = project.basePath
  val toolchain = CPPToolchains.getInstance().getToolchainByNameOrDefault(toolchainName)
  val environment = toolchain?.let { CPPEnvironment(it, project, baseDir?.let(::File)) }
  return CidrPathConsoleFilter(project, environment, baseDir?.let { Path.of(it) })
}
