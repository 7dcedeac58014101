/*
 * Keeps the project's RTOS settings in the workspace file as one State object. loadState swaps the
 * whole object instead of copying fields into it, and the static getState reads the service's
 * current object, so a caller should fetch it again rather than keep an old reference across
 * loads.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded.rtos

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.util.xmlb.annotations.Tag

/**
 * The project's RTOS integration setting: whether GDB sessions look for an RTOS, and which one.
 */
@com.intellij.openapi.components.State(name = "RtosSettings", storages = [Storage(StoragePathMacros.WORKSPACE_FILE)])
@Service(Service.Level.PROJECT)
class RtosSettings : PersistentStateComponent<RtosSettings.State> {
  @Tag("rtos")
  data class State(
    @Attribute("enabled") var isRtosEnabled: Boolean = true,
    @Attribute("type") var rtosType: RtosType = RtosType.FREERTOS
  )

  /**
   * Stays enabled with FreeRTOS until the platform loads a saved state.
   */
  private var state = State()

  override fun getState(): State = state

  override fun loadState(state: State) {
    this.state = state
  }

  companion object {
    @JvmStatic
    fun getState(project: Project): State = project.service<RtosSettings>().state
  }
}
