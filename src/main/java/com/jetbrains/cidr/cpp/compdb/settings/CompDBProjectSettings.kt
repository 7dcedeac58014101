package com.jetbrains.cidr.cpp.compdb.settings

import com.intellij.openapi.externalSystem.settings.ExternalProjectSettings

/**
 * Settings of one linked compilation database project: the directory that holds its
 * compile_commands.json.
 */
class CompDBProjectSettings : ExternalProjectSettings() {
  override fun clone(): CompDBProjectSettings = CompDBProjectSettings().also { copyTo(it) }

  companion object {
    @JvmStatic
    fun default(): CompDBProjectSettings = CompDBProjectSettings()
  }
}
