package com.jetbrains.cidr.external.system.workspace

import com.intellij.util.messages.Topic
import java.io.File

/**
 * The steps of an external workspace's life: initialized once, then for each update scheduled,
 * started and finished.
 */
interface ExternalWorkspaceListener {
  fun initialized(workspace: ExternalWorkspace, projectDir: File?) {}

  fun updateScheduled(workspace: ExternalWorkspace) {}

  fun updateStarted(workspace: ExternalWorkspace) {}

  fun updateFinished(workspace: ExternalWorkspace) {}

  companion object {
    @JvmField
    @Topic.ProjectLevel
    val TOPIC: Topic<ExternalWorkspaceListener> = Topic(ExternalWorkspaceListener::class.java, Topic.BroadcastDirection.NONE)
  }
}
