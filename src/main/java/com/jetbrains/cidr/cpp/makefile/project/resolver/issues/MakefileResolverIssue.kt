package com.jetbrains.cidr.cpp.makefile.project.resolver.issues

import com.intellij.build.events.BuildEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.impl.BuildIssueEventImpl
import com.intellij.build.issue.BuildIssue
import com.intellij.build.issue.BuildIssueQuickFix
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ConstructorInfoMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileCriticalFailure
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileError

/**
 * A problem of a Makefile project load, as the build view shows it.
 */
class MakefileResolverIssue(val error: MakefileError) : BuildIssue {
  override val title: String
    get() = error.description

  override val description: String
    get() = error.details?.let { "${error.description}\n$it" } ?: error.description

  override val quickFixes: List<BuildIssueQuickFix>
    get() = emptyList()

  override fun getNavigatable(project: Project): Navigatable? = null
}

/**
 * The error as a build event under [parentId]: a critical failure is an error, a message that tells of no problem
 * is information, and the others are warnings.
 */
fun MakefileError.asBuildIssueEvent(parentId: Any): BuildEvent {
  val kind = when (this) {
    is MakefileCriticalFailure -> MessageEvent.Kind.ERROR
    is ConstructorInfoMessage -> MessageEvent.Kind.INFO
    else -> MessageEvent.Kind.WARNING
  }
  return BuildIssueEventImpl(parentId, MakefileResolverIssue(this), kind)
}
