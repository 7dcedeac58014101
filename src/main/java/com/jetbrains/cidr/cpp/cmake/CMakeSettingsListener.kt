/*
 * Declares a message-bus topic and a listener for changes to CMake settings. Both callbacks
 * default to no-ops, so subscribers override only what they need.
 */
package com.jetbrains.cidr.cpp.cmake

import com.intellij.util.messages.Topic

interface CMakeSettingsListener {

  companion object {
    val TOPIC = Topic(CMakeSettingsListener::class.java.simpleName, CMakeSettingsListener::class.java)
  }

  fun autoReloadChanged() {}

  fun profilesChanged(old: List<CMakeSettings.Profile>, current: List<CMakeSettings.Profile>) {}
}
