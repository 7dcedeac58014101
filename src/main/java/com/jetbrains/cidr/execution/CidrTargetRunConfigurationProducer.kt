package com.jetbrains.cidr.execution

import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.actions.RunConfigurationProducer
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.workspace.OCWorkspace

/**
 * Makes run configurations of one build system from the file in context: the configuration builds
 * and runs the executable target the [binder] finds for a resolve configuration of the file.
 */
abstract class CidrTargetRunConfigurationProducer<BC : CidrBuildConfiguration, TARGET : CidrBuildTarget<BC>, CONFIGURATION : CidrRunConfiguration<BC, TARGET>>(
  protected val binder: CidrTargetRunConfigurationBinder<BC, TARGET, in CONFIGURATION>
) : RunConfigurationProducer<CONFIGURATION>(true) {

  /**
   * Names the configuration after the first executable target that builds the context's file and
   * sets it to build that target in its first build configuration; false when no target builds it.
   */
  override fun setupConfigurationFromContext(configuration: CONFIGURATION, context: ConfigurationContext, sourceElement: Ref<PsiElement>): Boolean {
    val file = context.location?.psiElement?.containingFile?.virtualFile ?: return false
    val target = OCWorkspace.getInstance(configuration.project).getConfigurationsForFile(file)
      .firstNotNullOfOrNull { resolveConfiguration -> binder.getTargetFromResolveConfiguration(resolveConfiguration)?.takeIf { it.isExecutable } }
      ?: return false
    configuration.name = target.name
    configuration.targetAndConfigurationData =
      BuildTargetAndConfigurationData(BuildTargetData(target), target.buildConfigurations.firstOrNull()?.name)
    return true
  }
}
