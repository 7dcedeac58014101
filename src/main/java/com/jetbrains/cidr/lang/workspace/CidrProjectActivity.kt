package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project

/**
 * An activity run for a project after a workspace phase (see [runCidrActivities]).
 */
interface CidrProjectActivity {
  suspend fun runActivitySuspend(project: Project)
}
