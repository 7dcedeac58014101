/*
 * Keeps the linked project settings that the external-system settings save; a null set from the
 * setter is replaced by an empty TreeSet, so the getter never returns null.
 */
package com.jetbrains.cidr.cpp.compdb.settings

import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings
import java.util.TreeSet

/**
 * Saved form of [CompDBSettings]: the linked projects.
 */
class CompDBSettingsState : AbstractExternalSystemSettings.State<CompDBProjectSettings> {
  /**
   * A TreeSet keeps the linked settings sorted by their natural order.
   */
  private var linkedProjectsSettings: MutableSet<CompDBProjectSettings> = TreeSet()

  override fun getLinkedExternalProjectsSettings(): MutableSet<CompDBProjectSettings> = linkedProjectsSettings

  override fun setLinkedExternalProjectsSettings(settings: MutableSet<CompDBProjectSettings>?) {
    linkedProjectsSettings = settings ?: TreeSet()
  }
}
