/*
 * Keeps the perf profiler settings as an application service saved to PerfProfiler.xml without
 * roaming; the platform reads the state through getState and passes a stored one back through
 * loadState.
 */
package com.intellij.profiler.clion.perf

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.profiler.dtrace.SimpleProfilerSettingsState

/**
 * The perf profiler settings; a fresh state is perf's defaults (see [PerfUtils.defaultPerfSettings]).
 */
@State(name = "PerfProfilerSettings", storages = [Storage("PerfProfiler.xml", roamingType = RoamingType.DISABLED)])
class PerfProfilerSettings : PersistentStateComponent<SimpleProfilerSettingsState> {
  /**
   * Holds perf's defaults until loadState replaces it; getState returns this same object, so
   * changes made to it are what gets saved.
   */
  private var myState: SimpleProfilerSettingsState = PerfUtils.defaultPerfSettings

  override fun getState(): SimpleProfilerSettingsState {
    return myState
  }

  override fun loadState(state: SimpleProfilerSettingsState) {
    myState = state
  }

  companion object {
    /**
     * Lets Java code call PerfProfilerSettings.getInstance() directly.
     */
    @JvmStatic
    fun getInstance(): PerfProfilerSettings = service()
  }
}
