/*
 * Adapts the shared run-configuration manager to CMake. The manager works only on the CMake
 * application run configurations that pass the filter, and orders them with an extra build-all
 * tie-break. It asks this helper to repair each configuration whose stored build configuration no
 * longer exists for its target. The companion holds a test switch that the reload listener reads.
 */
package com.jetbrains.cidr.cpp.execution.manager

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.impl.RunManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.jetbrains.cidr.cpp.CPPLog
import com.jetbrains.cidr.cpp.execution.CLionRunConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeBuildConfigurationHelper
import com.jetbrains.cidr.cpp.execution.CMakeRunConfigurationType
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper
import com.jetbrains.cidr.execution.CidrBuildTarget
import org.jetbrains.annotations.TestOnly
import java.util.Comparator
import java.util.function.Predicate

class CMakeRunConfigurationManagerHelper : CLionRunConfigurationManagerHelper {
  override fun getBuildHelper(project: Project): CidrBuildConfigurationHelper<out CidrBuildConfiguration, out CidrBuildTarget<*>> {
    return CMakeRunConfigurationType.getHelper(project);
  }

  override fun getRunConfigurationTypeFilter(): Predicate<RunnerAndConfigurationSettings> =
    Predicate { settings -> settings.configuration is CMakeAppRunConfiguration }

  override fun getProjectName(project: com.intellij.openapi.project.Project): kotlin.String {
    return (getBuildHelper(project) as CMakeBuildConfigurationHelper).projectName
  }

  override fun getConfigurationsComparator(): Comparator<in Pair<RunnerAndConfigurationSettings, CLionRunConfiguration<*, *>>> {
    return Comparator { c1, c2 ->
      val r = super<CLionRunConfigurationManagerHelper>.getConfigurationsComparator().compare(c1, c2)
      if (r != 0) {
        return@Comparator r
      } else if (c1?.second is CMakeAppRunConfiguration && c2?.second is CMakeAppRunConfiguration) {
        return@Comparator (c1.second as CMakeAppRunConfiguration).isBuildAllTargets
          .compareTo((c2.second as CMakeAppRunConfiguration).isBuildAllTargets)
      } else {
        // A non-CMake pair means the filter was bypassed; it is logged and the pair counts as
        // equal, since r is 0 here.
        CPPLog.LOG.error("Only CMakeAppRunConfiguration can get here. Should be checked in `getRunConfigurationsFilter()`")
      }
      r
    };
  }

  override fun updateBuildConfiguration(runManager: RunManagerImpl,
                                        buildHelper: CidrBuildConfigurationHelper<*, *>,
                                        settings: RunnerAndConfigurationSettings,
                                        config: CLionRunConfiguration<*, *>) {
    // assertTrue only reports the problem; the cast below is what actually fails on a wrong type.
    CPPLog.LOG.assertTrue(buildHelper is CMakeBuildConfigurationHelper)
    buildHelper as CMakeBuildConfigurationHelper
    CPPLog.LOG.assertTrue(config is CMakeAppRunConfiguration)
    config as CMakeAppRunConfiguration

    // Nothing to repair when no target or configuration has been chosen yet.
    val data = config.targetAndConfigurationData ?: return

    val isBuildAll = config.isBuildAllTargets
    // Build-all configurations store no target, so the first known target stands in for the
    // configuration lookup; an empty target list gives null and leaves the configuration
    // unchanged.
    val cmakeTarget = if (isBuildAll) {
      buildHelper.targets.firstOrNull()
    } else {
      buildHelper.findTarget(data.target)
    }
    // Repairs only a stale name: for example, a stored "Release" that the target no longer offers
    // is replaced by the target's default configuration.
    if (cmakeTarget != null && null == buildHelper.findConfiguration(cmakeTarget, data.configurationName)) {
      // A null target keeps a build-all configuration build-all.
      val buildTarget: CidrBuildTarget<*>? = if (isBuildAll) null else cmakeTarget
      val configuration = buildHelper.getDefaultConfiguration(cmakeTarget)
      config.targetAndConfigurationData = BuildTargetAndConfigurationData(buildTarget, configuration)
      runManager.fireRunConfigurationChanged(settings)
    }
  }

  companion object {
    /**
     * Volatile because tests set it while the reload listener may read it on another thread.
     */
    @Volatile
    internal var ourEnableInTests = false

    @JvmStatic
    @TestOnly
    fun setEnableInTests(enableInTests: Boolean) {
      ourEnableInTests = enableInTests
    }

    @JvmStatic
    @TestOnly
    fun recreateRunConfigurations(project: Project) =
      CLionRunConfigurationManager.getInstance(project).recreateRunConfigurations(CMakeRunConfigurationManagerHelper())
  }
}
