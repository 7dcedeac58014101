package com.jetbrains.swift.codeinsight.highlighting

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.build.XcodeBuildAction
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import java.util.concurrent.CompletableFuture

/**
 * Runs the background prebuilds that feed Swift highlighting. A real build goes first: the
 * prebuilds of the project yield to it.
 */
class PrebuildManager {
  /**
   * The future is done once no prebuild stands in the way of the build whose success [buildResult]
   * reports. No prebuild is started in this build, so it is done at once.
   */
  fun yieldToBuildAsync(configuration: OCResolveConfiguration?, action: XcodeBuildAction,
                        buildResult: CompletableFuture<Boolean>): CompletableFuture<*> = CompletableFuture.completedFuture(null)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PrebuildManager = project.getService(PrebuildManager::class.java)
  }
}
