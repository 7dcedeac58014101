package com.jetbrains.cidr.cpp.execution.build

import com.intellij.execution.filters.TextConsoleBuilderImpl
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.execution.console.CidrPathConsoleFilter
import java.io.File

/** The console of the build log: the paths in the build output become links, resolved against [baseDir]. */
class CLionBuildConsoleBuilder(project: Project, environment: CPPEnvironment, baseDir: File?) : TextConsoleBuilderImpl(project) {
  init {
    addFilter(CidrPathConsoleFilter(project, environment, baseDir?.toPath()))
  }
}
