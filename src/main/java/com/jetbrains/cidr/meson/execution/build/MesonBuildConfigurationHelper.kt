package com.jetbrains.cidr.meson.execution.build

import com.intellij.execution.configurations.ConfigurationType
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.execution.compound.CLionNativeAppRunConfigurationType
import com.jetbrains.cidr.cpp.execution.compound.CidrCompoundConfigurationContext
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelperWithTypeMapper
import com.jetbrains.cidr.meson.project.MesonModelManager

/**
 * The build targets of a Meson project, as the last reload gave them; each run target is run with a
 * native application configuration in the Meson context.
 */
open class MesonBuildConfigurationHelper(protected val project: Project) :
  CidrBuildConfigurationHelperWithTypeMapper<MesonBuildConfiguration, MesonBuildTarget>() {
  override fun getTargets(): List<MesonBuildTarget> = MesonModelManager.getInstance(project).state.targets

  override fun computeTargetType(target: MesonBuildTarget): ConfigurationType = CLionNativeAppRunConfigurationType(MesonContext)

  private object MesonContext : CidrCompoundConfigurationContext {
    override val id: String = "MesonCompoundConfigurationContext"
  }
}

/**
 * A build helper over a fixed list of targets.
 */
class MesonImmutableBuildConfigurationHelper(project: Project, private val targets: List<MesonBuildTarget>) :
  MesonBuildConfigurationHelper(project) {
  override fun getTargets(): List<MesonBuildTarget> = targets
}
