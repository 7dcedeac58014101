package com.jetbrains.cidr.meson.project

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.meson.execution.build.MesonBuildAllConfiguration
import com.jetbrains.cidr.meson.execution.build.MesonBuildAllTarget
import com.jetbrains.cidr.meson.execution.build.MesonBuildConfiguration
import com.jetbrains.cidr.meson.execution.build.MesonBuildTarget
import com.jetbrains.cidr.meson.execution.build.MesonBuildTargetConfiguration
import com.jetbrains.cidr.meson.settings.MesonProjectSettings
import java.io.File

/**
 * Turns a resolved Meson target into a build target for one profile. The build dir is looked up
 * from the profile on every call.
 */
internal fun MesonExternalProjectData.Target.asBuildTarget(
  profile: MesonProjectSettings.MesonProfile,
  project: Project,
): MesonBuildTarget {
  val buildDir = profile.getBuildPath(project)

  val configuration = MesonBuildTargetConfiguration(
    profile.name,
    profile.toolchainName,
    targetName = name,
    buildDir,
    profile.mesonExecutable,
    sources = sources.map(::File),
    outputFile = outputFile,
    targetType = getTargetType(type),
    resolveConfigurationId = this.resolveConfigurationId,
  )

  return MesonBuildTarget(
    project.name,
    target = name,
    configuration
  )
}

/**
 * Builds the whole profile, so it has no target name, sources or output file.
 */
internal fun allTarget(
  profile: MesonProjectSettings.MesonProfile,
  project: Project,
): MesonBuildAllTarget {
  val buildDir = profile.getBuildPath(project)

  val configuration = MesonBuildAllConfiguration(
    profile.name,
    profile.toolchainName,
    buildDir,
    profile.mesonExecutable
  )

  return MesonBuildAllTarget(
    project.name,
    configuration
  )
}

/**
 * The when has no else branch, so adding a Type constant fails to compile until it is mapped here.
 */
private fun getTargetType(type: MesonExternalProjectData.Target.Type): MesonBuildConfiguration.Type {
  return when (type) {
    MesonExternalProjectData.Target.Type.Executable -> MesonBuildConfiguration.Type.Executable
    MesonExternalProjectData.Target.Type.Library -> MesonBuildConfiguration.Type.Library
    MesonExternalProjectData.Target.Type.Custom -> MesonBuildConfiguration.Type.Custom
    MesonExternalProjectData.Target.Type.Other -> MesonBuildConfiguration.Type.Other
  }
}
