package com.jetbrains.swift.swiftpm.execution

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.util.Pair
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.execution.CidrTargetRunConfigurationBinder
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace

/**
 * Links Swift package run configurations to the targets of the package: a resolve configuration
 * belongs to the target its id names, and a file to the target of its resolve configurations.
 */
object SwiftPackageManagerTargetRunConfigurationBinder :
  CidrTargetRunConfigurationBinder<SwiftPackageManagerBuildConfiguration, SwiftPackageManagerBuildTarget, SwiftPackageManagerRunConfigurationBase> {

  override fun getTargetFromResolveConfiguration(configuration: OCResolveConfiguration): SwiftPackageManagerBuildTarget? {
    val targetId = SwiftPackageManagerResolveConfigurationHelper.targetId(configuration.uniqueId) ?: return null
    return SwiftPackageManagerWorkspace.getInstance(configuration.project).state?.targets?.get(targetId)
  }

  /** The package target that one of the file's resolve configurations compiles, null for other files. */
  fun getTargetFromFile(file: PsiFile?): SwiftPackageManagerBuildTarget? {
    val virtualFile = file?.virtualFile ?: return null
    return OCWorkspace.getInstance(file.project).getConfigurationsForFile(virtualFile)
      .firstNotNullOfOrNull { getTargetFromResolveConfiguration(it) }
  }

  override fun isSupportedRunConfiguration(configuration: RunConfiguration): Boolean =
    configuration is SwiftPackageManagerRunConfigurationBase

  override fun getTargetAndConfiguration(configuration: SwiftPackageManagerRunConfigurationBase): Pair<SwiftPackageManagerBuildTarget, SwiftPackageManagerBuildConfiguration> {
    val target = configuration.findBuildTarget()
    val name = configuration.targetAndConfigurationData?.configurationName
    return Pair.create(target, target?.buildConfigurations?.firstOrNull { it.name == name })
  }
}
