package com.jetbrains.cidr.cpp.makefile.project

import com.intellij.build.issue.BuildIssue
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.MakefileWorkspace
import com.jetbrains.cidr.cpp.makefile.project.resolver.issues.MakefileResolverIssue
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileError
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.execution.build.issue.EnvironmentIssue
import com.jetbrains.cidr.toolchains.EnvironmentProblems

/**
 * The toolchain environment of a Makefile project could not be made; [issues] tell why.
 */
class EnvironmentIssueException(val issues: List<BuildIssue>) : Exception(issues.joinToString("\n") { it.title })

/**
 * The environment of the named toolchain (the default one for null) in which the project's make runs.
 */
@Throws(EnvironmentIssueException::class)
internal fun createEnvironment(toolchainName: String?, project: Project): CPPEnvironment {
  val problems = EnvironmentProblems()
  val environment = MakefileWorkspace.getInstance(project).createEnvironment(project, toolchainName, problems, false, null)
  if (environment == null || problems.hasProblems()) {
    val issues = problems.problems.map { EnvironmentIssue(it) }.ifEmpty {
      listOf(MakefileResolverIssue(object : MakefileError {
        override val description: String = MakefileBundle.message("error.no.environment")
      }))
    }
    throw EnvironmentIssueException(issues)
  }
  return environment
}
