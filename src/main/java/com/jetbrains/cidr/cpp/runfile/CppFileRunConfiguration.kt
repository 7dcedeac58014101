/*
 * Describes a run configuration for a single C++ source file. checkConfiguration rejects a missing
 * source file and SSH or Docker toolchains. getState and getResolveConfiguration both look up this
 * configuration's build target through CppFileBuildTargetsService and return null when it has
 * none. At launch, the anonymous launcher builds the toolchain environment and places the
 * executable, named after the build configuration's artifact, in the working directory.
 * createConfigurationData bundles the current settings, and the name and target-data helpers
 * derive everything from that bundle.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionTarget
import com.intellij.execution.Executor
import com.intellij.execution.configurations.CommandLineState
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.components.service
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.jetbrains.cidr.cpp.ToolchainsBundle
import com.jetbrains.cidr.cpp.execution.CLionLauncher
import com.jetbrains.cidr.cpp.execution.CLionRunConfiguration
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData
import com.jetbrains.cidr.execution.CidrCommandLineState
import com.jetbrains.cidr.execution.CidrProgramParameters
import com.jetbrains.cidr.execution.CidrProgramParametersConfigurator
import com.jetbrains.cidr.execution.ExecutableData
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import java.io.File

class CppFileRunConfiguration(
  project: Project,
  factory: ConfigurationFactory,
  name: String
) : CLionRunConfiguration<CppFileBuildConfiguration, CppFileBuildTarget>(project, factory, name) {

    @Throws(RuntimeConfigurationError::class)
    override fun checkConfiguration() {
        val sourceFile = options.sourceFile

        // isNullOrBlank rejects null, empty and whitespace-only paths before any toolchain lookup
        // happens.
        if (sourceFile.isNullOrBlank()) {
            throw RuntimeConfigurationError(CLionRunFileBundle.message("dialog.message.source.file.can.t.be.empty"))
        }

        // When this returns null, the remote check below is skipped, so a missing toolchain is not
        // reported here.
        val toolchain = CPPToolchains.getInstance().getToolchainByNameOrDefault(options.toolchainName)

        // Only the SSH and Docker kinds are rejected; every other toolchain kind passes
        // validation.
        if (toolchain != null && toolchain.toolSetKind in listOf(CPPToolSet.Kind.SSH, CPPToolSet.Kind.DOCKER))
            throw RuntimeConfigurationError(CLionRunFileBundle.message("run.configuration.remote.toolchain.not.supported"))
    }

    override fun getOptions() = super.getOptions() as CppFileRunConfigurationOptions

    /**
     * A blank source file yields an empty name instead of building target data from incomplete
     * options.
     */
    override fun suggestedName() =
        if (options.sourceFile.isNullOrBlank()) ""
        else CppFileBuildTarget.generateName(createConfigurationData())

    /**
     * No executable is stored: the getter returns null and the setter discards its argument,
     * because the path is computed at launch in getRunFileAndEnvironment.
     */
    override fun getExecutableData() = null

    override fun setExecutableData(executableData: ExecutableData?) {}

    override fun getHelper() = CppFileBuildConfigurationHelper(project)

    override fun getResolveConfiguration(executionTarget: ExecutionTarget): OCResolveConfiguration? {
        // Gives null if the service holds no target for this configuration; otherwise the
        // workspace configuration is looked up by the target's id, which may itself be absent.
        val target = project.service<CppFileBuildTargetsService>().getTargetOrNullFor(this) ?: return null
        val workspace = OCWorkspace.getInstance(project)
        val resolveConfiguration = workspace.getConfigurationById(target.id)

        return resolveConfiguration
    }

    /**
     * A missing target or build configuration ends in the ExecutionException at the bottom, while
     * an unsupported build configuration yields null.
     */
    override fun getState(executor: Executor, env: ExecutionEnvironment): CommandLineState? =
        project.service<CppFileBuildTargetsService>().getTargetOrNullFor(this)
            ?.buildConfiguration
            ?.let { cfg ->
                if (!cfg.isSupported)
                    // This is a non-local return from getState, so it bypasses the elvis throw
                    // below.
                    return null

                val executable = cfg.artifactName

                CidrCommandLineState(env, object : CLionLauncher(env, this@CppFileRunConfiguration) {
                    override fun getRunFileAndEnvironment(): Pair<File, CPPEnvironment> {
                        val params = CidrProgramParameters()
                        val configurator = CidrProgramParametersConfigurator()

                        // The configurator fills params from this configuration, which supplies
                        // the working directory used for the executable path.
                        configurator.configureConfiguration(params, this@CppFileRunConfiguration)

                        val problems = EnvironmentProblems()
                        // The environment uses the guessed project directory and the configured
                        // toolchain. On failure it throws, naming the configured toolchain, or the
                        // localized default name when none is set.
                        val cppenv = CPPToolchains.createCPPEnvironment(
                            project,
                            ProjectUtil.guessProjectDir(project)?.toNioPath()?.toFile(),
                            options.toolchainName,
                            problems, false, null
                        )
                            ?: throw ExecutionException(
                                CLionRunFileBundle.message(
                                    "failed.to.setup.toolchain",
                                    options.toolchainName
                                        ?: ToolchainsBundle.message("cpp.toolchains.default.name")
                                )
                            )

                        // For example, artifact "main" becomes "main.exe" under MSVC, MinGW or
                        // Cygwin, and stays "main" for other toolchains.
                        val suffix = if (cppenv.isMSVC || cppenv.isMinGW || cppenv.isCygwin) ".exe" else ""

                        return (File(params.workingDirectory).resolve(executable + suffix) to cppenv)
                    }
                })
            } ?: throw ExecutionException(CLionRunFileBundle.message("cant.find.build.target"))

    override fun getConfigurationEditor(): SettingsEditor<CppFileRunConfiguration> =
        CppFileRunConfigurationSettingsEditor(project)

    override fun getOptionsClass() = CppFileRunConfigurationOptions::class.java

    /**
     * suggestedName and generateBuildTargetAndConfigurationData derive their names from this
     * bundle, which carries the options through makeSnapshot together with the environment
     * settings.
     */
    fun createConfigurationData(): CppFileBuildTargetData = CppFileBuildTargetData(
        project,
        name,
        this,
        isPassParentEnvs,
        envs,
        options.makeSnapshot()
    )

    /**
     * Only a null source file gives null here; a blank path still produces data, unlike
     * suggestedName, which checks for blank.
     */
    fun generateBuildTargetAndConfigurationData(): BuildTargetAndConfigurationData? =
        if (options.sourceFile == null) null else {
            val cfgData: CppFileBuildTargetData = createConfigurationData()
            // The target data and the configuration name both come from the same cfgData, so they
            // describe one consistent set of options.
            val targetData = CppFileBuildTarget.generateBuildTargetData(cfgData)
            val cfgName = CppFileBuildConfiguration.generateName(cfgData)

            BuildTargetAndConfigurationData(targetData, cfgName)
        }
}
