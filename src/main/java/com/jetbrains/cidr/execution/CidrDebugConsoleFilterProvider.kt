package com.jetbrains.cidr.execution

import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.console.CidrPathConsoleFilter
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.nio.file.Path

/**
 * The filters of the debugger's console: paths in what the debugger prints link to the files, read in the tool
 * environment (when given) against the project's base directory.
 */
class CidrDebugConsoleFilterProvider(private val environment: CidrToolEnvironment?, private val baseDir: Path?) : ConsoleFilterProvider {
  override fun getDefaultFilters(project: Project): Array<Filter> = arrayOf(CidrPathConsoleFilter(project, environment, baseDir))
}
