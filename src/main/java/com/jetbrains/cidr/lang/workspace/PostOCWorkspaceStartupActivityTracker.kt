/*
 * A per-project, one-shot signal that is completed after post-workspace startup activities finish.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CompletableDeferred

@Service(Service.Level.PROJECT)
class PostOCWorkspaceStartupActivityTracker {
  val finished: CompletableDeferred<Unit> = CompletableDeferred()
}
