/*
 * Runs both cache builds on the same project and target: the module cache is configured and built
 * first, then the resolve cache.
 */
package com.jetbrains.swift

import com.intellij.openapi.project.Project
import java.io.File

internal object BuildAll: Task {
  override fun configure() {
    BuildModuleCache.configure()
    BuildResolveCache.configure()
  }

  override fun buildCache(targetDir: File, project: Project) {
    BuildModuleCache.buildCache(targetDir, project)
    BuildResolveCache.buildCache(targetDir, project)
  }
}
