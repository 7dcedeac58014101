// Stand-in for the host platform's ElevationSettings: the settings of running processes elevated (kept in memory here).
package com.intellij.execution.process.elevation.settings

import com.intellij.execution.process.mediator.daemon.QuotaOptions

class ElevationSettings {
  var quotaOptions: QuotaOptions = QuotaOptions()

  companion object {
    private val instance = ElevationSettings()

    @JvmStatic
    fun getInstance(): ElevationSettings = instance
  }
}
