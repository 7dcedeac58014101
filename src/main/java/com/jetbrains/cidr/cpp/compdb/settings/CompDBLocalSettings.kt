/*
 * Stores the per-workspace compilation-database settings, chiefly the selected toolchain name. It
 * keeps the previous name in an atomic reference so that CompDBSettings.checkSettings can detect a
 * change. The setter saves the current name before overwriting it, and loadState seeds the
 * reference with the loaded name.
 */
package com.jetbrains.cidr.cpp.compdb.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemLocalSettings
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.compdb.ID

import java.util.concurrent.atomic.AtomicReference

@State(name = "CompDBLocalSettings", storages = [Storage(StoragePathMacros.WORKSPACE_FILE)])
class CompDBLocalSettings(val project: Project) :
    AbstractExternalSystemLocalSettings<CompDBLocalSettingsState>(ID, project, CompDBLocalSettingsState()),
    PersistentStateComponent<CompDBLocalSettingsState> {

  /**
   * Holds the name in effect before the latest set, or the loaded name after loadState. It is null
   * until one of these runs.
   */
  private val oldToolchainName = AtomicReference<String?>()

  var toolchainName: String?
    get() = (state as CompDBLocalSettingsState).toolchainName
    set(value) {
      // The setter must run on the event dispatch thread, or this assertion fails.
      ApplicationManager.getApplication().assertIsDispatchThread()
      oldToolchainName.getAndSet((state as CompDBLocalSettingsState).toolchainName)
      (state as CompDBLocalSettingsState).toolchainName = value
    }

  override fun loadState(state: CompDBLocalSettingsState) {
    // Storing the loaded name as the old one makes old and current equal, so loading alone reports
    // no toolchain change.
    oldToolchainName.getAndSet(state.toolchainName)
    super.loadState(state)
  }

  /**
   * Returns the reference itself, so callers read its live value and could also change it.
   */
  internal fun getOldToolchainName() = this.oldToolchainName

  companion object {
    @JvmStatic
    fun getInstance(project: Project): CompDBLocalSettings =
        ServiceManager.getService(project, CompDBLocalSettings::class.java)
  }
}
