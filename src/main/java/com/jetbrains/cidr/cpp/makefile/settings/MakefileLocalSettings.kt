/*
 * Keeps the toolchain for this project's Makefile projects in the workspace file, not the shared
 * project files. MakefileSettingsFacade reads it when it is created and writes it back in apply,
 * both through getInstance.
 */
package com.jetbrains.cidr.cpp.makefile.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemLocalSettings
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.MakefileUtil

/**
 * The toolchain the Makefile projects of this project are loaded and built with; null for the
 * default toolchain.
 */
@State(name = "MakefileLocalSettings", storages = [Storage(StoragePathMacros.WORKSPACE_FILE)])
class MakefileLocalSettings(val project: Project) :
  AbstractExternalSystemLocalSettings<MakefileLocalSettings.MyState>(MakefileUtil.ID, project, MyState()),
  PersistentStateComponent<MakefileLocalSettings.MyState> {

  /**
   * Reads and writes the state object the base class holds, so a value set here is part of what
   * the component saves.
   */
  var toolchainName: String?
    get() = state.toolchainName
    set(value) {
      state.toolchainName = value
    }

  /**
   * Adds the toolchain name to the fields the base state already stores.
   */
  class MyState : AbstractExternalSystemLocalSettings.State() {
    var toolchainName: String? = null
  }

  /**
   * The project-level service; each call for the same project returns the same settings.
   */
  companion object {
    @JvmStatic
    fun getInstance(project: Project): MakefileLocalSettings = project.service()
  }
}
