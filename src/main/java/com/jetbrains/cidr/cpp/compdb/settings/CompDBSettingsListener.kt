/*
 * Declares the compilation-database settings listener, which adds a toolchain-changed callback to
 * the generic external-system events, and the message-bus topic it is published on.
 */
package com.jetbrains.cidr.cpp.compdb.settings

import com.intellij.openapi.externalSystem.settings.ExternalSystemSettingsListener
import com.intellij.util.messages.Topic

interface CompDBSettingsListener : ExternalSystemSettingsListener<CompDBProjectSettings> {
  /**
   * Either name may be null.
   */
  fun onToolchainChanged(oldToolchainName: String?, newToolchainName: String?)

  companion object {
    val TOPIC: Topic<CompDBSettingsListener> = Topic.create("Compilation database specific settings", CompDBSettingsListener::class.java)
  }
}
