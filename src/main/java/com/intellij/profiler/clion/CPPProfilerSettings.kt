/*
 * Keeps the C++ profiler settings as an application-level persistent component stored in
 * CPPProfiler.xml and never roamed. The starting state depends on the OS: DTrace defaults on macOS
 * and perf defaults elsewhere. The platform's loadState swaps in the saved state, and getState
 * returns that same object for saving.
 */
package com.intellij.profiler.clion

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.util.SystemInfo
import com.intellij.profiler.clion.perf.PerfUtils
import com.intellij.profiler.dtrace.SimpleProfilerSettingsState
import com.intellij.profiler.dtrace.getDefaultDTraceSettings

import kotlin.jvm.JvmStatic

@State(name = "CPPProfilerSettings", storages = [Storage(value = "CPPProfiler.xml", roamingType = RoamingType.DISABLED)])
class CPPProfilerSettings : PersistentStateComponent<SimpleProfilerSettingsState> {
  /**
   * The default is chosen once, when the instance is constructed, and getState returns this same
   * object, so changes made to it are what gets persisted.
   */
  private var myState = if (SystemInfo.isMac) {
    getDefaultDTraceSettings()
  }
  else {
    PerfUtils.defaultPerfSettings
  }

  override fun getState(): SimpleProfilerSettingsState {
    return myState
  }

  override fun loadState(state: SimpleProfilerSettingsState) {
    // The loaded object replaces the current state whole and is not merged with the defaults.
    myState = state
  }

  companion object {
    /**
     * Fetched from the application's service container on each access rather than cached here.
     */
    @JvmStatic
    val instance: CPPProfilerSettings
      get() = ApplicationManager.getApplication().getService(CPPProfilerSettings::class.java)
  }
}
