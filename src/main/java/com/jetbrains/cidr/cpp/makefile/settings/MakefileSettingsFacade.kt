package com.jetbrains.cidr.cpp.makefile.settings

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileProjectAnalyzer

/**
 * make's options when building and no options are set: as many jobs as there are processors.
 */
val EFFECTIVE_DEFAULT_BUILD_OPTIONS: String = "--jobs=${Runtime.getRuntime().availableProcessors()}"

/**
 * One view of the settings of the project's linked Makefile project (the one at the path, when given; a project links one): the
 * project settings and the toolchain of the local settings. Values set here reach the settings
 * only through [apply].
 */
class MakefileSettingsFacade(project: Project, projectPath: String? = null) {
  private val projectSettings: MakefileProjectSettings =
    (projectPath?.let { MakefileSettings.getInstance(project).getLinkedProjectSettings(it) as MakefileProjectSettings? }
     ?: MakefileSettings.getInstance(project).linkedProjectsSettings.firstOrNull())?.clone() ?: MakefileProjectSettings.default()

  var toolchainName: String? = MakefileLocalSettings.getInstance(project).toolchainName

  var externalProjectPath: String
    get() = projectSettings.externalProjectPath ?: ""
    set(value) { projectSettings.externalProjectPath = value }

  var buildTarget: String? by projectSettings::buildTarget
  var cleanTarget: String? by projectSettings::cleanTarget
  var switches: String by projectSettings::switches
  var buildOptions: String by projectSettings::buildOptions
  var compDBGenerator: String? by projectSettings::compDBGenerator
  var analyzerType: MakefileProjectAnalyzer.Type by projectSettings::analyzerType

  var modules: Set<String>
    get() = projectSettings.modules
    set(value) { projectSettings.modules = value }

  /** The build options, or the default ones while none are set. */
  val effectiveBuildOptions: String
    get() = buildOptions.ifBlank { EFFECTIVE_DEFAULT_BUILD_OPTIONS }

  /** Writes the values into the linked project's settings and the local settings. */
  fun apply(project: Project) = apply(project) {}

  /**
   * Runs [change] on this facade, then writes the values into the linked project's settings and
   * the local settings.
   */
  fun apply(project: Project, change: () -> Unit) {
    change()
    val settings = MakefileSettings.getInstance(project)
    val old = settings.getLinkedProjectSettings(projectSettings.externalProjectPath ?: "") ?: settings.linkedProjectsSettings.firstOrNull()
    settings.setLinkedProjectsSettings(settings.linkedProjectsSettings.map { if (it === old) projectSettings.clone() else it })
    MakefileLocalSettings.getInstance(project).toolchainName = toolchainName
  }
}
