/*
 * Persists the per-project Swift Package Manager external-system local settings as a project
 * service bound to SYSTEM_ID. It is stored under the $CACHE_FILE$ storage macro, and getInstance
 * fetches it from the project's services.
 */
package com.jetbrains.swift.swiftpm

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.components.Storage
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemLocalSettings
import com.intellij.openapi.project.Project

@com.intellij.openapi.components.State(name = "SwiftPackageManagerLocalSettings", storages = [Storage("\$CACHE_FILE\$")])
class SwiftPackageManagerLocalSettings(project: Project) :
  AbstractExternalSystemLocalSettings<SwiftPackageManagerLocalSettings.State>(
    SwiftPackageManagerConstants.SYSTEM_ID,
    project,
    State()
  ),
  PersistentStateComponent<SwiftPackageManagerLocalSettings.State> {

  /**
   * Adds nothing beyond the base class loading.
   */
  override fun loadState(state: State) {
    super.loadState(state)
  }

  /**
   * Adds no fields; it supplies a concrete type for the generic state parameter and the persisted
   * state.
   */
  class State : AbstractExternalSystemLocalSettings.State()

  companion object {
    fun getInstance(project: Project): SwiftPackageManagerLocalSettings = ServiceManager.getService(project,
                                                                                                    SwiftPackageManagerLocalSettings::class.java)
  }
}
