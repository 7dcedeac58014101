/*
 * An immutable Makefile build target that exposes its project name, name and configurations
 * through the CidrBuildTarget getters. It always reports the Makefile icon and is never
 * executable.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.jetbrains.cidr.execution.CidrBuildTarget
import icons.ClionMakefileIcons
import java.util.Comparator
import javax.swing.Icon
import kotlin.comparisons.nullsLast

data class MakefileBuildTarget(private val projectName: String, private val name: String, private val configurations: List<MakefileBuildConfiguration>) : CidrBuildTarget<MakefileBuildConfiguration> {
  override fun getProjectName(): String = projectName

  override fun getName(): String = name

  override fun getBuildConfigurations(): List<MakefileBuildConfiguration> = configurations

  override fun getIcon(): Icon = ClionMakefileIcons.Makefile
  override fun isExecutable(): Boolean = false

  /**
   * The first configuration in list order, or null when the list is empty.
   */
  fun defaultConfiguration() = configurations.firstOrNull()

  companion object {
    // Targets compare by their first configuration using MakefileBuildConfiguration.COMPARATOR.
    // Targets with no configurations sort after all the others.
    val COMPARATOR : Comparator<MakefileBuildTarget> = Comparator.comparing(MakefileBuildTarget::defaultConfiguration, nullsLast(MakefileBuildConfiguration.COMPARATOR))
  }

}
