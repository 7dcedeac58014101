/*
 * Serializable target data stored in the project model under KEY, with converters to the build
 * model. MkTargetsData maps each MkTargetData to a MakefileBuildTarget, which in turn maps its
 * MkConfigurationData entries to MakefileBuildConfiguration objects, keeping the list order.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api

import com.intellij.openapi.externalSystem.model.Key
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfiguration
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildTarget
import com.jetbrains.cidr.external.system.model.ExternalModule
import java.io.Serializable

/**
 * The make targets found by the resolver, kept under the external module node of the project data.
 */
data class MkTargetsData(val targets: List<MkTargetData>) : Serializable {
  fun asBuildTargets(): List<MakefileBuildTarget> = targets.map { it.asBuildTarget() }

  companion object {
    /**
     * The weight is one above the module key's, which orders this data after the module data.
     */
    @JvmField
    val KEY: Key<MkTargetsData> = Key.create(MkTargetsData::class.java, ExternalModule.OC_MODULE_KEY.processingWeight + 1)
  }
}

data class MkTargetData(val name: String, val projectName: String, val configurations: List<MkConfigurationData>) : Serializable {
  /**
   * The project name comes first in the build target's constructor, then the target name.
   */
  fun asBuildTarget(): MakefileBuildTarget = MakefileBuildTarget(projectName, name, configurations.map { it.asBuildConfiguration() })
}

data class MkConfigurationData(
  val makeTargets: List<String>,
  val toolchainName: String?,
  val category: MakefileBuildConfiguration.Category
) : Serializable {
  fun asBuildConfiguration(): MakefileBuildConfiguration = MakefileBuildConfiguration(makeTargets, toolchainName, category)
}
