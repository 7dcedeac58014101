/*
 * Build-system plugins register implementations of this interface to supply C/C++ test run
 * configurations, their settings editors and target binders. Callers get one through getInstance
 * and then call the other methods on that instance.
 */
package com.jetbrains.cidr.cpp.execution.testing

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.execution.CidrRunConfiguration
import com.jetbrains.cidr.execution.CidrTargetRunConfigurationBinder
import com.jetbrains.cidr.execution.testing.CidrTestRunConfiguration
import com.jetbrains.cidr.execution.testing.CidrTestRunConfigurationData
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

interface CidrTestBuildSystemSupport {
  companion object {
    /**
     * JvmField makes EP_NAME a static field that Java callers can read directly.
     */
    @JvmField
    val EP_NAME: ExtensionPointName<CidrTestBuildSystemSupport> =
      ExtensionPointName.create("cidr.testBuildSystemSupport")

    // First registered support that is available for the project, if any.
    @JvmStatic
    fun getInstance(project: Project): CidrTestBuildSystemSupport? {
      // Registration order decides which implementation wins when several report themselves
      // available, and callers must handle null.
      return EP_NAME.extensionList.firstOrNull { it.isAvailable(project) }
    }
  }

  fun isAvailable(project: Project): Boolean

  /**
   * The caller decides how test data is built from a test configuration, and the implementation
   * returns the run configuration.
   */
  fun createRunConfiguration(
    project: Project,
    factory: ConfigurationFactory,
    testDataFactory: (CidrTestRunConfiguration) -> CidrTestRunConfigurationData<*>
  ): CidrRunConfiguration<out CidrBuildConfiguration, out CidrBuildTarget<*>>

  /**
   * The caller supplies how to build an editor from a build configuration helper, which the
   * implementation can call with its own helper.
   */
  fun createEditor(
    project: Project,
    editorFactory: (
      CidrBuildConfigurationHelper<out CidrBuildConfiguration, out CidrBuildTarget<*>>) -> SettingsEditor<out CidrRunConfiguration<*, *>>
  ): SettingsEditor<out CidrRunConfiguration<*, *>>

  fun getBinder(project: Project): CidrTargetRunConfigurationBinder<*, *, *>
  /**
   * The helper and the set of test library names are passed in so the check can run against the
   * caller's build configurations.
   */
  fun hasTestConfiguration(target: CidrBuildTarget<*>,
                           helper: CidrBuildConfigurationHelper<out CidrBuildConfiguration, out CidrBuildTarget<*>>,
                           testLibNames: Set<String>): Boolean
}
