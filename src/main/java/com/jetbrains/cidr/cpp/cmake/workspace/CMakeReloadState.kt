/*
 * Persists one per-project boolean through the platform's state component, which serializes the
 * nested state bean to the workspace file.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros

/**
 * Per-project flag kept in the workspace file; it reads false until something sets it.
 */
@Service
@State(name = "CMakeReloadState", storages = [Storage(StoragePathMacros.WORKSPACE_FILE)])
internal class CMakeReloadState : SimplePersistentStateComponent<CMakeReloadState.State>(State()) {
  /**
   * No backing field: every access reads the current state object, which the platform may replace
   * when it loads saved state.
   */
  var reloaded
    get() = state.reloaded
    set(value) {
      // Writing through the delegated property lets the platform notice the change and save it.
      state.reloaded = value
    }

  internal class State: BaseState() {
    var reloaded by property(false)
  }
}
