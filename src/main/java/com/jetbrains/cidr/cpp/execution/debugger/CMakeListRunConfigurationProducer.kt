/*
 * Links a CMake file in the editor to a CMakeListRunConfiguration. The platform calls it to fill a
 * new configuration from the caret's context, and to tell whether an existing configuration
 * matches that context.
 */
package com.jetbrains.cidr.cpp.execution.debugger

import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.actions.RunConfigurationProducer
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement
import com.jetbrains.cmake.psi.CMakeFile

/** Makes the configure-step run of a CMake file of the project, the one the CMake gutter marker runs. */
class CMakeListRunConfigurationProducer : RunConfigurationProducer<CMakeListRunConfiguration>(CMakeListRunConfigurationType.instance) {
  override fun setupConfigurationFromContext(configuration: CMakeListRunConfiguration,
                                             context: ConfigurationContext,
                                             sourceElement: Ref<PsiElement>): Boolean {
    // A context with no location, no PSI element, or a file that is not a CMakeFile gives false,
    // so no configuration is offered there.
    val file = context.location?.psiElement?.containingFile as? CMakeFile ?: return false
    sourceElement.set(file)
    // The name comes from the project, not the file, so every CMake file of one project gives the
    // same name.
    configuration.name = file.project.name
    return true
  }

  /**
   * Any configuration of this type matches any CMake file, whatever its name or settings.
   */
  override fun isConfigurationFromContext(configuration: CMakeListRunConfiguration, context: ConfigurationContext): Boolean =
    context.location?.psiElement?.containingFile is CMakeFile
}
