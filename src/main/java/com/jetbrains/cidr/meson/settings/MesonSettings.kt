/*
 * Holds the settings of the linked Meson projects of a project as a project service, built on the
 * external-system settings base class. Every listener subscribed here is wrapped so that it
 * becomes a MesonSettingsListener and is registered through doSubscribe on the Meson settings
 * topic.
 */
package com.jetbrains.cidr.meson.settings

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings
import com.intellij.openapi.externalSystem.settings.DelegatingExternalSystemSettingsListener
import com.intellij.openapi.externalSystem.settings.ExternalSystemSettingsListener
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

/**
 * The Meson projects linked to a project.
 */
@Service(Service.Level.PROJECT)
class MesonSettings(project: Project) :
  AbstractExternalSystemSettings<MesonSettings, MesonProjectSettings, MesonSettingsListener>(MesonSettingsListener.TOPIC, project) {

  /**
   * With no disposable given, the subscription lasts as long as the project.
   */
  override fun subscribe(listener: ExternalSystemSettingsListener<MesonProjectSettings>) {
    subscribe(listener, project)
  }

  override fun subscribe(listener: ExternalSystemSettingsListener<MesonProjectSettings>, parentDisposable: Disposable) {
    // The wrapper forwards each event to the given listener while also implementing
    // MesonSettingsListener, the type the topic carries.
    doSubscribe(object : DelegatingExternalSystemSettingsListener<MesonProjectSettings>(listener), MesonSettingsListener {}, parentDisposable)
  }

  override fun copyExtraSettingsFrom(settings: MesonSettings) {
  }

  override fun checkSettings(old: MesonProjectSettings, current: MesonProjectSettings) {
  }

  companion object {
    fun getInstance(project: Project): MesonSettings = project.service<MesonSettings>()
  }
}

/**
 * Hears the Meson projects being linked and unlinked.
 */
interface MesonSettingsListener : ExternalSystemSettingsListener<MesonProjectSettings> {
  companion object {
    @JvmField
    val TOPIC: Topic<MesonSettingsListener> = Topic("Meson settings", MesonSettingsListener::class.java)
  }
}
