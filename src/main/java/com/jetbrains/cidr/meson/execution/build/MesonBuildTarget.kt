/*
 * Wraps a target name, its project name and its build configurations for the shared build-target
 * interface; the icon and executability come from the configurations' types.
 */
package com.jetbrains.cidr.meson.execution.build

import com.intellij.clion.meson.icons.ClionMesonIcons
import com.jetbrains.cidr.execution.CidrBuildTarget
import javax.swing.Icon

/**
 * A Meson target of a project with its build in each profile.
 */
open class MesonBuildTarget(
  private val projectName: String,
  private val target: String,
  private val configurations: List<MesonBuildConfiguration>,
) : CidrBuildTarget<MesonBuildConfiguration> {

  /**
   * A target that is built in just one profile.
   */
  constructor(projectName: String, target: String, configuration: MesonBuildConfiguration) : this(projectName, target, listOf(configuration))

  override fun getName(): String = target

  override fun getProjectName(): String = projectName

  override fun getBuildConfigurations(): List<MesonBuildConfiguration> = configurations

  /**
   * Only the first configuration's type picks the icon; an empty list or the Other type gives no
   * icon.
   */
  override fun getIcon(): Icon? = when (configurations.firstOrNull()?.type) {
    MesonBuildConfiguration.Type.Executable -> ClionMesonIcons.ExecutableTarget
    MesonBuildConfiguration.Type.Library -> ClionMesonIcons.LibraryTarget
    MesonBuildConfiguration.Type.Custom -> ClionMesonIcons.CustomTarget
    else -> null
  }

  /**
   * True when any profile builds it as an executable; an empty list gives false.
   */
  override fun isExecutable(): Boolean = configurations.any { it.type == MesonBuildConfiguration.Type.Executable }
}
