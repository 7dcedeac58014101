/*
 * Provides the settings page for unloaded resolve contexts, building it for the given project only
 * while XcodeMetaData reports the effective platform as enabled.
 */
package com.jetbrains.cidr.xcode.settings

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.xcode.model.XcodeMetaData

class XCUnloadedResolveContextsConfigurableProvider(project: Project) : ConfigurableProvider() {
  private val project: Project

  init {
    this.project = project
  }

  override fun createConfigurable(): Configurable? {
    return XCUnloadedResolveContextsConfigurable(project)
  }

  override fun canCreateConfigurable(): Boolean {
    // A false result keeps the platform from creating or showing the page.
    return XcodeMetaData.isEffectivePlatformEnabled()
  }
}
