package com.jetbrains.cidr.lang.workspace

import com.intellij.util.messages.Topic

/**
 * Hears of changes of the project's resolve configurations.
 */
interface OCWorkspaceListener {
  /** What a change of the workspace touched. */
  interface OCWorkspaceEvent {
    fun resolveConfigurationsChanged(): Boolean

    fun sourceFilesChanged(): Boolean

    fun compilerSettingsChanged(): Boolean

    fun clientVersionChanged(): Boolean
  }

  fun workspaceChanged(event: OCWorkspaceEvent) {
  }

  fun selectedResolveConfigurationChanged() {
  }

  /** The workspace has finished its first load, successfully or not. */
  fun workspaceInitializationFinished(success: Boolean) {
  }

  companion object {
    @JvmField
    @Topic.ProjectLevel
    val TOPIC: Topic<OCWorkspaceListener> = Topic("OCWorkspace changes", OCWorkspaceListener::class.java)
  }
}
