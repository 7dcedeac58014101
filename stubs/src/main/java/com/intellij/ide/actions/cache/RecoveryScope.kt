// Stand-in for the host platform's RecoveryScope: what a recovery action repairs (a project, or files of it).
package com.intellij.ide.actions.cache

import com.intellij.openapi.project.Project

sealed interface RecoveryScope {
  val project: Project
}

/** The whole project. */
class ProjectRecoveryScope(override val project: Project) : RecoveryScope
