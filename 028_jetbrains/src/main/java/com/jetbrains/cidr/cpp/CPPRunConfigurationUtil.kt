/*
 * Test helpers that create CMake application run configurations, look up a target and
 * configuration by name, and then clean, build or find the product file. getBuildConfiguration is
 * the shared lookup that setExecutableTarget and getProductFile build on. Building and cleaning go
 * through the package-level helpers in CPPRunConfigurationUtilKt, which return a success flag
 * paired with output text. Failures surface as AssertJ assertion errors that carry that text.
 */
package com.jetbrains.cidr.cpp

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfigurationType
import com.jetbrains.cidr.cpp.execution.CMakeBuildConfigurationHelper
import com.jetbrains.cidr.cpp.execution.build.CMakeBuild
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData
import com.jetbrains.cidr.execution.BuildTargetData
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.ExecutableData
import com.jetbrains.cidr.execution.build.tasks.CidrCleanTaskImpl
import org.assertj.core.api.Assertions.assertThat
import java.io.File
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

object CPPRunConfigurationUtil {
  @JvmStatic
  fun createCMakeRunConfiguration(
    project: Project,
    target: String?,
    configName: String?,
  ): CMakeAppRunConfiguration {
    // Bundles the project name with the target and configuration names, either of which may be
    // null.
    val data = BuildTargetAndConfigurationData(project.name, target, configName)
    val configuration = createRunConfiguration(
      project,
      CMakeAppRunConfigurationType.getInstance(),
      data,
    ).configuration as CMakeAppRunConfiguration
    // The executable is set only when a target name was given; with a null target, executableData
    // stays as createRunConfiguration left it.
    if (data.target != null) {
      configuration.executableData = ExecutableData(data.target!!)
    }
    return configuration
  }

  @JvmStatic
  fun getBuildConfiguration(
    project: Project,
    targetName: String,
    configName: String,
  ): CMakeAppRunConfiguration.BuildAndRunConfigurations {
    val myBuildConfigurationHelper = CMakeBuildConfigurationHelper(project)
    // The nullable cast lets a missing target reach findConfiguration as null, but the non-null
    // cast on the next line throws if no configuration comes back.
    val target = myBuildConfigurationHelper.findFirstSuitableTarget(targetName) as CMakeTarget?
    val configuration = myBuildConfigurationHelper.findConfiguration(target, configName) as CMakeConfiguration
    return CMakeAppRunConfiguration.BuildAndRunConfigurations(configuration)
  }

  @JvmStatic
  fun setExecutableTarget(
    project: Project,
    runConfiguration: CMakeAppRunConfiguration,
    targetName: String,
    configurationName: String,
  ) {
    // The executable is taken from the resolved configuration's target, not from the raw target
    // name.
    val buildConfiguration = getBuildConfiguration(project, targetName, configurationName).buildConfiguration as CMakeConfiguration
    runConfiguration.executableData = ExecutableData(BuildTargetData(buildConfiguration.target))
  }

  @JvmStatic
  fun cleanConfiguration(
    project: Project,
    disposable: Disposable,
    configuration: CMakeAppRunConfiguration.BuildAndRunConfigurations,
  ) {
    // A single clean task is passed, so executeProjectTasks runs it directly without wrapping it
    // in a ProjectTaskList.
    val result = executeProjectTasks(
      project,
      disposable,
      listOf(CidrCleanTaskImpl(configuration.buildConfiguration as CidrBuildConfiguration)),
    )
    // The lambda builds the failure message only when the assertion fails, and that message is the
    // task output.
    assertThat(result.first).withFailMessage { result.second }.isTrue()
  }

  @JvmStatic
  fun buildConfiguration(
    project: Project,
    disposable: Disposable,
    configurations: CMakeAppRunConfiguration.BuildAndRunConfigurations,
    allowBuildToFail: Boolean,
  ): String {
    // Resolves to the internal vararg buildConfiguration in this package, not to this method, and
    // spreads the buildable elements into it.
    val result = buildConfiguration(
      project,
      disposable,
      *CMakeBuild.getBuildableElements(configurations)
        .toTypedArray(),
    )
    // When allowBuildToFail is true, a failed build is not asserted, so the caller still gets the
    // output text and can inspect the errors.
    if (!allowBuildToFail) {
      assertThat(result.first).withFailMessage { result.second }.isTrue()
    }
    return result.second
  }

  @JvmStatic
  @JvmOverloads
  fun getProductFile(project: Project, targetName: String, configurationName: String = "Debug"): File {
    // The !! throws if the resolved configuration has no product file.
    return getBuildConfiguration(project, targetName, configurationName).buildConfiguration.productFile!!
  }
}
