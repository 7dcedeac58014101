/*
 * Holds the three coverage tool paths as one application-level service, persisted to
 * CLionCoverage.xml with roaming disabled. getState returns the instance itself for serialization,
 * and loadState copies the saved bean's properties onto it. Every path starts out empty.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.XmlSerializerUtil
import kotlin.jvm.JvmStatic

@State(name = "CLionCoverageSettings",
  storages = [(Storage(value = "CLionCoverage.xml", roamingType = RoamingType.DISABLED))])
class CLionCoverageSettings : PersistentStateComponent<CLionCoverageSettings> {
  var gcovExecutablePath: String = ""
  var llvmCovExecutablePath: String = ""
  var llvmProfdataExecutablePath: String = ""

  override fun getState(): CLionCoverageSettings = this

  override fun loadState(state: CLionCoverageSettings) {
    XmlSerializerUtil.copyBean(state, this)
  }

  companion object {
    /**
     * Each access asks the application for the registered service rather than caching it.
     */
    @JvmStatic
    val instance: CLionCoverageSettings
      get() = ApplicationManager.getApplication().getService(CLionCoverageSettings::class.java)
  }
}
