/*
 * Ties the Meson system id to its settings, a fresh set of execution settings per run and its
 * resolver class; the init block turns on the registry key built from that id when the manager is
 * created.
 */
package com.jetbrains.cidr.meson

import com.intellij.openapi.externalSystem.ExternalSystemManager
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemLocalSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.Function
import com.jetbrains.cidr.meson.project.resolver.MesonProjectResolver
import com.jetbrains.cidr.meson.settings.MesonExecutionSettings
import com.jetbrains.cidr.meson.settings.MesonProjectSettings
import com.jetbrains.cidr.meson.settings.MesonSettings
import com.jetbrains.cidr.meson.settings.MesonSettingsListener

/**
 * Entry point of the Meson external system: its linked projects' settings and the resolver that reloads them, in
 * the IDE's own process.
 */
class MesonManager : ExternalSystemManager<MesonProjectSettings, MesonSettingsListener, MesonSettings,
  AbstractExternalSystemLocalSettings<*>, MesonExecutionSettings> {

  init {
    // The key is the id string plus .system.in.process, and it is set to true each time a manager
    // is created.
    Registry.get(ID.id + ".system.in.process").setValue(true)
  }

  override fun getSystemId() = ID

  override fun getSettingsProvider(): Function<Project, MesonSettings> = Function { MesonSettings.getInstance(it) }

  /**
   * The project and path pair is ignored, so every call gets new default execution settings.
   */
  override fun getExecutionSettingsProvider(): Function<Pair<Project, String>, MesonExecutionSettings> = Function { MesonExecutionSettings() }

  override fun getProjectResolverClass(): Class<MesonProjectResolver> = MesonProjectResolver::class.java
}
