/*
 * Supplies the settings page for the compilation database external system. When a project is
 * linked, the base class asks newProjectSettings for its defaults. It asks
 * createProjectSettingsControl for the editor of each project's settings, which holds the
 * toolchain choice.
 */
package com.jetbrains.cidr.cpp.compdb.settings.control

import com.intellij.openapi.externalSystem.service.settings.AbstractExternalSystemConfigurable
import com.intellij.openapi.externalSystem.util.ExternalSystemSettingsControl
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.compdb.CompDBBundle
import com.jetbrains.cidr.cpp.compdb.ID
import com.jetbrains.cidr.cpp.compdb.settings.CompDBProjectSettings
import com.jetbrains.cidr.cpp.compdb.settings.CompDBSettings
import com.jetbrains.cidr.cpp.compdb.settings.CompDBSettingsListener

class CompDBConfigurable(project: Project) :
  AbstractExternalSystemConfigurable<CompDBProjectSettings, CompDBSettingsListener, CompDBSettings>(
    project, ID
  ) {
  override fun getDisplayName(): String = CompDBBundle.message("compdb")

  override fun getId(): String = "CompDBSettings"

  override fun getHelpTopic(): String = "reference.build.compilation.database"

  /**
   * Fresh settings come from CompDBProjectSettings.default(); they are not copied from any project
   * that is already linked.
   */
  override fun newProjectSettings(): CompDBProjectSettings = CompDBProjectSettings.default()

  override fun createProjectSettingsControl(settings: CompDBProjectSettings): CompDBProjectSettingsControl =
    CompDBProjectSettingsControl(project, settings)

  /**
   * Null means no system-wide section is shown, so every editable option lives in the per-project
   * control.
   */
  override fun createSystemSettingsControl(settings: CompDBSettings): ExternalSystemSettingsControl<CompDBSettings>? = null
}
