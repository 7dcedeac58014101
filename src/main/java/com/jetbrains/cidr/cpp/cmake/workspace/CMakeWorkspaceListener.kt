package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.util.messages.Topic
import java.io.File
import java.nio.file.Path

/**
 * Project-level events of a CMake workspace reload: scheduling, generation, the refresh of the
 * files the generation wrote, and the propagation of watched file changes. Every event has an empty
 * default, so a listener overrides only what it needs.
 */
interface CMakeWorkspaceListener {
  fun reloadingScheduled() {}

  fun reloadingRescheduled() {}

  fun reloadingStarted() {}

  fun reloadingFinished(canceled: Boolean) {}

  fun generationStarted() {}

  fun generationFailed(message: String) {}

  fun filesWillBeRefreshedAfterGeneration(files: List<File>) {}

  fun filesRefreshedAfterGeneration() {}

  fun beforeWatchedFilesChangePropagation() {}

  fun afterWatchedFilesChangePropagation() {}

  /** A profile's generation directory was deleted before a reload. */
  fun generationDirCleared(generationDir: Path) {}

  companion object {
    @JvmField
    @Topic.ProjectLevel
    val TOPIC: Topic<CMakeWorkspaceListener> = Topic("CMake workspace events", CMakeWorkspaceListener::class.java)
  }
}
