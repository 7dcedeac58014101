/*
 * Application-wide sanitizer settings persisted in sanitizers.xml. The platform serializes
 * whatever getState returns, which is this instance, and loadState copies loaded values back into
 * it. Each sanitizer's flag string has its own property, and sanitizersFlags gathers all five
 * keyed by SanitizersKind, which is the map shape SanitizersOptionsBuilder takes.
 */
package com.jetbrains.cidr.cpp.sanitizers

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.XmlSerializerUtil

/** The options the user gives each sanitizer runtime, and whether reports are shown as a tree. */
@State(name = "SanitizersSettings", storages = [Storage("sanitizers.xml")])
class SanitizersSettings : PersistentStateComponent<SanitizersSettings> {
  var addressSanitizerFlags: String = ""
  var leakSanitizerFlags: String = ""
  var memorySanitizerFlags: String = ""
  var threadSanitizerFlags: String = ""
  var undefinedBehaviorSanitizerFlags: String = ""
  var isUseVisualRepresentation: Boolean = true

  /**
   * Rebuilt on each read. An empty flag string drops its kind from SanitizersOptionsBuilder's
   * result unless the tree view adds log_path.
   */
  val sanitizersFlags: Map<SanitizersKind, String>
    get() = mapOf(SanitizersKind.ADDRESS to addressSanitizerFlags,
                  SanitizersKind.LEAK to leakSanitizerFlags,
                  SanitizersKind.MEMORY to memorySanitizerFlags,
                  SanitizersKind.THREAD to threadSanitizerFlags,
                  SanitizersKind.UNDEFINED_BEHAVIOR to undefinedBehaviorSanitizerFlags)

  override fun getState(): SanitizersSettings = this

  override fun loadState(state: SanitizersSettings) {
    // Copies into this object rather than replacing it, so the instance getInstance returns stays
    // current.
    XmlSerializerUtil.copyBean(state, this)
  }

  companion object {
    @JvmStatic
    fun getInstance(): SanitizersSettings = ApplicationManager.getApplication().getService(SanitizersSettings::class.java)
  }
}
