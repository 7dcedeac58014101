/*
 * Builds a local run command line through CLionLauncher and checks how the program parameters,
 * environment and working directory reach it. A minimal in-memory configuration keeps those
 * settings. A Launcher subclass fixes the executable to a given file and the environment to one
 * made from a toolchain for the current OS, so no CMake model is needed. The application is
 * started and a project is opened in a temporary directory first, because the command line is
 * built against that project, whose directory the working-directory macro later expands to.
 */
package com.jetbrains.cidr.cpp.execution

import com.intellij.execution.CommonProgramRunConfigurationParameters
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.idea.startApplication
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.util.system.OS
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.execution.CidrCommandLineState
import com.jetbrains.cidr.lang.workspace.OCRunConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path

class CLionLauncherTest {
  /**
   * Keeps the common program settings in plain fields; getProject is overridden to delegate
   * explicitly to the OCRunConfiguration implementation.
   */
  private class Configuration(project: Project) : OCRunConfiguration<Any, Any>(project, "app"), CommonProgramRunConfigurationParameters {
    private var programParameters: String? = null
    private var workingDirectory: String? = null
    private var envs: Map<String, String> = emptyMap()
    private var passParentEnvs = true

    override fun getProject(): Project = super<OCRunConfiguration>.getProject()

    override fun setProgramParameters(value: String?) { programParameters = value }
    override fun getProgramParameters(): String? = programParameters
    override fun setWorkingDirectory(value: String?) { workingDirectory = value }
    override fun getWorkingDirectory(): String? = workingDirectory
    override fun setEnvs(envs: Map<String, String>) { this.envs = envs }
    override fun getEnvs(): Map<String, String> = envs
    override fun setPassParentEnvs(passParentEnvs: Boolean) { this.passParentEnvs = passParentEnvs }
    override fun isPassParentEnvs(): Boolean = passParentEnvs
  }

  private class Launcher(environment: ExecutionEnvironment, configuration: Configuration, private val runFile: File)
    : CLionLauncher(environment, configuration) {
    /**
     * Replaces the lookup of the built file and toolchain environment with fixed values: the given
     * file and an environment from a toolchain for the current OS.
     */
    override fun getRunFileAndEnvironment() = Pair(runFile, CPPEnvironment(CPPToolchains.Toolchain(OS.CURRENT)))

    /**
     * Takes the pair from getRunFileAndEnvironment and hands both parts to createCommandLine, with
     * a command-line state that wraps this launcher and its execution environment.
     */
    fun commandLine(): GeneralCommandLine {
      val (file, environment) = getRunFileAndEnvironment()
      return createCommandLine(CidrCommandLineState(executionEnvironment, this), file, environment, false)
    }
  }

  @Test
  fun localRunCommandLine(@TempDir dir: Path) {
    startApplication(emptyList())
    // The project directory is the temp directory, which $PROJECT_DIR$ expands to below.
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val configuration = Configuration(project)
    val runFile = dir.resolve("cmake-build-debug").resolve("app").toFile()
    val launcher = Launcher(ExecutionEnvironment(project, DefaultRunExecutor(), configuration), configuration, runFile)
    // The leading and doubled spaces show that the parameters are split on whitespace with the
    // empty pieces dropped, giving three arguments.
    configuration.programParameters = " --size 3  input.txt"
    configuration.envs = mapOf("LEVEL" to "2")

    val inBinaryDir = launcher.commandLine()
    assertEquals(runFile.path, inBinaryDir.exePath)
    assertEquals(listOf("--size", "3", "input.txt"), inBinaryDir.parametersList.list)
    assertEquals(runFile.parentFile, inBinaryDir.workDirectory, "no working directory given: the executable's folder")
    assertEquals("2", inBinaryDir.environment["LEVEL"])

    // The backslashes keep Kotlin from reading $PROJECT_DIR as a template. The macro expands to
    // the project directory, so the work directory becomes dir/data.
    configuration.workingDirectory = "\$PROJECT_DIR\$/data"
    assertEquals(dir.resolve("data").toFile(), launcher.commandLine().workDirectory)
  }
}
