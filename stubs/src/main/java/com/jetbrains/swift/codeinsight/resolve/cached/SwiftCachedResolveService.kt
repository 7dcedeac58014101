// Stand-in for the Swift language engine's SwiftCachedResolveService: the project service that resolves a project's Swift references ahead and keeps the results; no Swift engine runs here, so it resolves nothing.
package com.jetbrains.swift.codeinsight.resolve.cached

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

class SwiftCachedResolveService {
  /** Resolves the project's Swift references and hands the results to the resolve cache; there is nothing to resolve without the engine. */
  fun buildCache() = Unit

  companion object {
    private val KEY = Key.create<SwiftCachedResolveService>("SwiftCachedResolveService")

    /** Whether the cache is being built by the cache builder rather than read. */
    @JvmStatic
    var building: Boolean = false

    @JvmStatic
    fun getInstance(project: Project): SwiftCachedResolveService = synchronized(KEY) {
      project.getUserData(KEY) ?: SwiftCachedResolveService().also { project.putUserData(KEY, it) }
    }
  }
}
