/*
 * Keeps the DTrace profiler options as application-wide persistent state in DTraceProfiler.xml,
 * kept out of settings roaming. It starts from the defaults until the platform loads saved state.
 */
package com.intellij.profiler.clion.dtrace

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.profiler.dtrace.SimpleProfilerSettingsState
import com.intellij.profiler.dtrace.getDefaultDTraceSettings

@State(name = "DTraceProfilerSettings", storages = [Storage("DTraceProfiler.xml", roamingType = RoamingType.DISABLED)])
class DTraceProfilerSettings : PersistentStateComponent<SimpleProfilerSettingsState> {
  /**
   * loadState replaces this reference as a whole, and getState hands back the same object.
   */
  private var myState: SimpleProfilerSettingsState = getDefaultDTraceSettings()

  override fun getState(): SimpleProfilerSettingsState {
    return myState
  }

  override fun loadState(state: SimpleProfilerSettingsState) {
    myState = state
  }

  companion object {
    /**
     * Looked up in the application service container on each access.
     * CPPDTraceProfilerProcess.attach reads its state before starting a session.
     */
    @JvmStatic
    val instance: DTraceProfilerSettings
      get() = service()
  }
}
