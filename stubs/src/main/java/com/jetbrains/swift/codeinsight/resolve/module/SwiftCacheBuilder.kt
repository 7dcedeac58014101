// Stand-in for the Swift module engine's SwiftCacheBuilder: loads the modules the project's module manager names for prebuilding, so the module cache holds them.
package com.jetbrains.swift.codeinsight.resolve.module

import com.intellij.openapi.project.Project
import com.jetbrains.swift.codeinsight.resolve.SwiftModuleManager
import com.jetbrains.swift.codeinsight.resolve.SwiftModuleManagerBase

object SwiftCacheBuilder {
  @JvmStatic
  fun reloadModulesIfNecessary(project: Project) {
    val manager = SwiftModuleManager.getInstance(project) as? SwiftModuleManagerBase ?: return
    for (pair in manager.getModulesToBuildSymbols()) {
      for (name in pair.second) {
        manager.getModule(pair.first, name, true)
      }
    }
  }
}
