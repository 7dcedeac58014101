/*
 * Binds a run configuration to an external build target found through the helper, and at launch
 * pairs the executable with a C++ environment built from the chosen build configuration's
 * toolchain. getState wraps both steps in a launcher, so a missing executable or environment fails
 * the launch with a message.
 */
package com.jetbrains.cidr.cpp.execution.external.run

import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import com.jetbrains.cidr.cpp.execution.CLionLauncher
import com.jetbrains.cidr.cpp.execution.CLionRunConfiguration
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildConfiguration
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildConfigurationHelper
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildTarget
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.execution.BuildConfigurationProblems
import com.jetbrains.cidr.execution.CidrCommandLineState
import com.jetbrains.cidr.execution.CidrExecutableDataHolder
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import java.io.File

/**
 * Builds an external target with its build configuration's tool, then runs the executable the
 * configuration names, in the environment of that build configuration's toolchain.
 */
class CLionExternalRunConfiguration(project: Project, factory: ConfigurationFactory, name: String)
  : CLionRunConfiguration<CLionExternalBuildConfiguration, CLionExternalBuildTarget>(project, factory, name), CidrExecutableDataHolder {

  /**
   * A new helper is made on each call, so getBuildTarget and the settings editor each get their
   * own instance.
   */
  override fun getHelper(): CLionExternalBuildConfigurationHelper = CLionExternalBuildConfigurationHelper(project)

  /**
   * Passes the stored target, which is null when no target data is stored.
   */
  override fun getBuildTarget(): CLionExternalBuildTarget? = helper.findTarget(targetAndConfigurationData?.target)

  override fun getConfigurationEditor(): SettingsEditor<CLionExternalRunConfiguration> =
    CLionExternalRunConfigurationSettingsEditor(project, helper)

  /** The file to run: the executable's path, taken from the project folder when relative; null when none is named. */
  fun getRunFile(): File? {
    // A missing or blank path gives null, which getState turns into the no-executable error.
    val path = executableData?.path?.takeIf { it.isNotBlank() } ?: return null
    val file = File(path)
    // Example: path bin/app in a project at /work gives /work/bin/app; with no project base path a
    // relative file is returned as is and resolves against the current directory.
    return if (file.isAbsolute || project.basePath == null) file else File(project.basePath, path)
  }

  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState =
    CidrCommandLineState(environment, object : CLionLauncher(environment, this@CLionExternalRunConfiguration) {
      override fun getRunFileAndEnvironment(): Pair<File, CPPEnvironment> {
        val runFile = getRunFile()
          ?: throw ExecutionException(CLionExecutionBundle.message("external.run.configuration.no.executable"))
        // Build configuration problems are collected and dropped; with no build configuration the
        // toolchain name passed on is null.
        val toolchainName = getBuildConfiguration(BuildConfigurationProblems(), false)?.toolchainName
        // The project folder is the environment's base directory; a null environment fails the
        // launch with the no-environment message.
        val cppEnvironment = CPPToolchains.createCPPEnvironment(project, project.basePath?.let { File(it) }, toolchainName,
                                                                EnvironmentProblems(), false, null)
          ?: throw ExecutionException(CLionExecutionBundle.message("external.run.configuration.no.environment"))
        return Pair(runFile, cppEnvironment)
      }
    })
}
