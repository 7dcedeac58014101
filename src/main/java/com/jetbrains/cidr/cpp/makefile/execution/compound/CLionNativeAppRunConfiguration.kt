package com.jetbrains.cidr.cpp.makefile.execution.compound

import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import com.jetbrains.cidr.cpp.execution.CLionLauncher
import com.jetbrains.cidr.cpp.execution.compound.CidrCompoundRunConfiguration
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfiguration
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfigurationHelper
import com.jetbrains.cidr.cpp.makefile.execution.run.MkCompoundConfigurationContext
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.execution.BuildConfigurationProblems
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.execution.CidrCommandLineState
import com.jetbrains.cidr.meson.execution.build.MesonBuildConfigurationHelper
import com.jetbrains.cidr.meson.execution.build.MesonBuildTargetConfiguration
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import java.io.File

/**
 * A run configuration of a native application in a Makefile project: it builds one of the project's make
 * targets and runs the application.
 */
class CLionNativeAppRunConfiguration(project: Project, val type: CLionNativeAppRunConfigurationType, name: String) :
  CidrCompoundRunConfiguration(project, type, name) {

  /** The project's make targets in the Makefile context, its Meson targets in the Meson one; none in another build system's. */
  @Suppress("UNCHECKED_CAST")
  override fun getHelper(): CidrBuildConfigurationHelper<CidrBuildConfiguration, CidrBuildTarget<CidrBuildConfiguration>>? =
    when {
      context is MkCompoundConfigurationContext -> MakefileBuildConfigurationHelper(project)
      context?.id == "MesonCompoundConfigurationContext" -> MesonBuildConfigurationHelper(project)
      else -> null
    } as CidrBuildConfigurationHelper<CidrBuildConfiguration, CidrBuildTarget<CidrBuildConfiguration>>?

  /**
   * Runs the executable the configuration names, else the file its make target builds (a regular target names the
   * file it makes, in the project's folder) or its Meson target's output file, in the environment of the build
   * configuration's toolchain.
   */
  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState =
    CidrCommandLineState(environment, object : CLionLauncher(environment, this@CLionNativeAppRunConfiguration) {
      override fun getRunFileAndEnvironment(): Pair<File, CPPEnvironment> {
        val buildConfiguration = getBuildConfiguration(BuildConfigurationProblems(), false)
        val path = executableData?.path
                   ?: (buildConfiguration as? MakefileBuildConfiguration)?.takeIf { it.category == MakefileBuildConfiguration.Category.REGULAR }?.makeTargets?.singleOrNull()
                   ?: (buildConfiguration as? MesonBuildTargetConfiguration)?.outputFile
                   ?: throw ExecutionException(CLionExecutionBundle.message("external.run.configuration.no.executable"))
        val runFile = File(path).let { if (it.isAbsolute || project.basePath == null) it else File(project.basePath, path) }
        val toolchainName = (buildConfiguration as? MakefileBuildConfiguration)?.toolchainName ?: (buildConfiguration as? MesonBuildTargetConfiguration)?.toolchainName
        val cppEnvironment = CPPToolchains.createCPPEnvironment(project, project.basePath?.let { File(it) }, toolchainName,
                                                                EnvironmentProblems(), false, null)
          ?: throw ExecutionException(CLionExecutionBundle.message("external.run.configuration.no.environment"))
        return Pair(runFile, cppEnvironment)
      }
    })
}
