/*
 * Stores one project's Python-interpreter choice in the workspace file: the platform reads the
 * state through getState and hands a saved one back through loadState, while pythonState reads and
 * writes through the current state object.
 */
package com.jetbrains.cidr.cpp.cmake.python

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.ThreeState

/**
 * Whether the project's Python interpreter is passed to CMake: YES or NO as the user chose,
 * UNSURE until they do.
 */
@Service(Service.Level.PROJECT)
@State(name = "CMakePythonSettings", storages = [Storage(StoragePathMacros.WORKSPACE_FILE)])
class CMakePythonSettingsService : PersistentStateComponent<CMakePythonSettingsService.SettingsState> {
  class SettingsState {
    var pythonState: ThreeState = ThreeState.UNSURE
  }

  private var settings = SettingsState()

  var pythonState: ThreeState
    get() = settings.pythonState
    set(value) {
      settings.pythonState = value
    }

  override fun getState(): SettingsState = settings

  override fun loadState(state: SettingsState) {
    // The loaded object replaces the default one, so later writes to pythonState go into it and
    // are what getState returns for saving.
    settings = state
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): CMakePythonSettingsService = project.service<CMakePythonSettingsService>()
  }
}
