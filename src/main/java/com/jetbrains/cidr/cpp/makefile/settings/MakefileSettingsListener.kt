/*
 * Gives Makefile settings events their own message-bus topic; MakefileSettings wraps each listener
 * that subscribes into this type so it can go on that topic.
 */
package com.jetbrains.cidr.cpp.makefile.settings

import com.intellij.openapi.externalSystem.settings.ExternalSystemSettingsListener
import com.intellij.util.messages.Topic

interface MakefileSettingsListener : ExternalSystemSettingsListener<MakefileProjectSettings> {
  companion object {
    @JvmField
    val TOPIC: Topic<MakefileSettingsListener> = Topic.create("Makefile specific settings", MakefileSettingsListener::class.java)
  }
}
