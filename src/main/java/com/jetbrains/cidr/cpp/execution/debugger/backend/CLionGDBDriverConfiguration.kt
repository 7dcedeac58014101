/*
 * Configures a GDB debugger driver for a C++ toolchain environment. Construction resolves the
 * environment, either the one given or one created from the toolchain, then looks up GDB and a
 * working directory. Any problems found on the way are recorded rather than thrown. They are
 * raised as an execution exception when a driver, its command line or its process handler is
 * created. The command line is prepared by the environment and then given the working directory,
 * the user's variables and a HOME fallback on Windows. Path conversions and the host machine are
 * delegated to the environment.
 */
package com.jetbrains.cidr.cpp.execution.debugger.backend

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VfsUtil
import com.jetbrains.cidr.ArchitectureType
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.cpp.toolchains.GDB
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBDriverConfiguration
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.system.HostMachine
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import com.jetbrains.cidr.toolchains.OSType
import kotlin.jvm.JvmOverloads

/**
 * The primary constructor is private, so callers supply either a ready environment or a toolchain
 * to build one from.
 */
open class CLionGDBDriverConfiguration private constructor(
  val project: Project,
  toolchain: CPPToolchains.Toolchain?,
  environment: CPPEnvironment?,
  private val isElevated: Boolean
) : GDBDriverConfiguration(){

  /**
   * Filled by environment creation and GDB lookup in init, so construction succeeds even with a
   * broken toolchain; the overrides below rethrow these problems before doing any work.
   */
  private val envAndGDBProblems = EnvironmentProblems()
  val cppEnvironment: CPPEnvironment?
  private val gdb: GDB?
  var gdbWorkingDirectory: String?
  var gdbEnvironmentVars: EnvironmentVariablesData? = null
  private val POSIX_HOME_ENV_VAR_NAME = "HOME"
  private val WIN_HOME_ENV_VAR_NAME = "USERPROFILE"

  /**
   * The isEmulateTerminal property below is initialised in the primary constructor, which runs
   * before this body, so the assignment here is not overwritten.
   */
  constructor(project: Project, environment: CPPEnvironment, isElevated: Boolean = false, isEmulateTerminal: Boolean = false) : this(
    project,
    environment.getToolchain(),
    environment,
    isElevated) {
    this.isEmulateTerminal = isEmulateTerminal
  }

  private var isEmulateTerminal = false

  @JvmOverloads
  constructor(project: Project, toolchain: CPPToolchains.Toolchain?, isElevated: Boolean = false)
    : this(project, toolchain, null, isElevated)

  init{
    // May stay null when no environment can be created, and then gdb is null too.
    cppEnvironment = environment
                     ?: CPPToolchains.createCPPEnvironment(project, toolchain, envAndGDBProblems, false)
    gdb = cppEnvironment?.getGDBChecked(project, envAndGDBProblems)

    val baseDir = ProjectUtil.guessProjectDir(project)
    // Defaults to the project's base directory, or null when that directory cannot be guessed.
    gdbWorkingDirectory = if (baseDir != null) VfsUtil.virtualToIoFile(baseDir)?.getAbsolutePath() else null
  }

  override fun createDriver(handler: DebuggerDriver.Handler, architectureType:ArchitectureType): DebuggerDriver {
    envAndGDBProblems.throwAsExecutionException()
    return super.createDriver(handler, architectureType)
  }

  override fun createDriverCommandLine(driver: DebuggerDriver, architectureType:ArchitectureType): GeneralCommandLine {
    envAndGDBProblems.throwAsExecutionException()
    val commandLine : GeneralCommandLine = super.createDriverCommandLine(driver, architectureType)
    // cppEnvironment is a val, so after checkNotNull it is smart-cast to non-null for the HOME
    // check below. The user's variables are applied after the environment has prepared the command
    // line.
    checkNotNull(cppEnvironment).prepare(commandLine, CidrToolEnvironment.PrepareFor.RUN)
    commandLine.setWorkDirectory(gdbWorkingDirectory)
    gdbEnvironmentVars?.configureCommandLine(commandLine, true)

    // workaround for POSIX programs run on Windows without $HOME variable
    if (cppEnvironment.hostMachine.getOSType() === OSType.WIN && commandLine.getEffectiveEnvironment()
        .get(POSIX_HOME_ENV_VAR_NAME) == null
    ) {
      commandLine.getEnvironment().putIfAbsent(POSIX_HOME_ENV_VAR_NAME,
                                               commandLine.getEffectiveEnvironment().get(WIN_HOME_ENV_VAR_NAME))
    }
    return commandLine
  }

  override fun createDebugProcessHandler(commandLine : GeneralCommandLine): BaseProcessHandler<*> {
    envAndGDBProblems.throwAsExecutionException()
    return super.createDebugProcessHandler(commandLine)
  }

  override fun getGDBExecutablePath(): String {
    // Throws IllegalStateException when GDB could not be resolved at construction.
    return checkNotNull(gdb).getExecutablePath()
  }

  override fun convertToLocalPath(absolutePath: String?): String? {
    // A null path passes through unchanged; otherwise the environment maps it, and a missing
    // environment throws IllegalStateException.
    return absolutePath?.let { checkNotNull(cppEnvironment).toLocalPath(it) }
  }

  override fun convertToEnvPath(localPath: String?): String? {
    return localPath?.let { checkNotNull(cppEnvironment).toEnvPath(it) }
  }

  override fun getHostMachine(): HostMachine {
    return checkNotNull(cppEnvironment).hostMachine
  }

  override fun isElevated(): Boolean {return isElevated;}

  override fun emulateTerminal(): Boolean = isEmulateTerminal
}
