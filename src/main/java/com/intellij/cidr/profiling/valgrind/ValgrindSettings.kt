/*
 * Keeps the Valgrind path, its analysis options and its suppression file list in one persisted
 * state object. The three public properties read and write straight through to whichever state
 * object is current, and loadState swaps that object whole.
 */
package com.intellij.cidr.profiling.valgrind

import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service

/**
 * Where Valgrind is, the options it runs with and its suppression files; a fresh state takes valgrind from the PATH.
 */
@State(name = "ValgrindSettings", storages = [Storage("valgrind.xml", roamingType = RoamingType.DISABLED)])
class ValgrindSettings : PersistentStateComponent<ValgrindSettings.SettingsState> {
  /**
   * A fresh object takes these defaults: valgrindPath is looked up on the PATH when the object is
   * built and stays empty if no valgrind is found.
   */
  class SettingsState {
    var valgrindPath: String = PathEnvironmentVariableUtil.findInPath("valgrind")?.path ?: ""
    var analysisOptions: String = ""
    var suppressionFiles: MutableList<String> = mutableListOf()
  }

  private var myState = SettingsState()

  var valgrindPath: String
    get() = myState.valgrindPath
    set(value) {
      myState.valgrindPath = value
    }

  var analysisOptions: String
    get() = myState.analysisOptions
    set(value) {
      myState.analysisOptions = value
    }

  /**
   * The getter hands out the live list, so adding to or removing from it changes the persisted
   * state without the setter.
   */
  var suppressionFiles: MutableList<String>
    get() = myState.suppressionFiles
    set(value) {
      myState.suppressionFiles = value
    }

  override fun getState(): SettingsState = myState

  override fun loadState(state: SettingsState) {
    myState = state
  }

  companion object {
    @JvmStatic
    fun getInstance(): ValgrindSettings = service()
  }
}
