/*
 * Configures the LLDB debugger for a CLion C++ toolchain. A CPPEnvironment is fixed once at
 * construction: either the one passed in, or one created from the toolchain, with any problems
 * recorded in envProblems. Each creation step (driver, driver command line, process handler) first
 * rethrows those problems as an ExecutionException and then delegates to the base class. The
 * environment then shapes the driver for MSVC, prepares the command line, supplies the host
 * machine and maps paths both ways.
 */
package com.jetbrains.cidr.cpp.execution.debugger.backend

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VfsUtil
import com.jetbrains.cidr.ArchitectureType
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriver
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriverConfiguration
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.system.HostMachine
import com.jetbrains.cidr.toolchains.EnvironmentProblems

/**
 * Both public constructors funnel into this one; a null environment means one is created from the
 * toolchain in init.
 */
open class CLionLLDBDriverConfiguration private constructor(
  project: Project, toolchain: CPPToolchains.Toolchain, environment: CPPEnvironment?, isElevated: Boolean = false,
) : LLDBDriverConfiguration() {
  @JvmOverloads
  constructor(project: Project, toolchain: CPPToolchains.Toolchain, isElevated: Boolean = false) : this(
    project, toolchain,
    null, isElevated
  )

  @JvmOverloads
  constructor(project: Project, environment: CPPEnvironment, isElevated: Boolean = false, isEmulateTerminal: Boolean = false)
    : this(project, environment.toolchain, environment, isElevated) {
    // Set in the body because the property initializer below runs first and would otherwise reset
    // it to false.
    this.isEmulateTerminal = isEmulateTerminal
  }

  private var isEmulateTerminal = false

  val toolchain: CPPToolchains.Toolchain
  private val cppEnvironment: CPPEnvironment?
  private val isElevated: Boolean
  private val envProblems: EnvironmentProblems
  private val lldbWorkingDirectory: String?

  init {
    this.toolchain = toolchain
    this.isElevated = isElevated

    this.envProblems = EnvironmentProblems()
    // The created environment may be null; problems recorded during creation surface on the next
    // create* call rather than here.
    this.cppEnvironment = environment ?: CPPToolchains.createCPPEnvironment(project, this.toolchain, this.envProblems, false)

    // Null when no project directory can be guessed or it has no local file, leaving the working
    // directory unset.
    lldbWorkingDirectory =
      ProjectUtil.guessProjectDir(project)?.let {
        VfsUtil.virtualToIoFile(it)?.absolutePath
      }
  }

  @Throws(ExecutionException::class)
  override fun createDriver(handler: DebuggerDriver.Handler, architectureType: ArchitectureType): LLDBDriver {
    // Checked before the base driver is built so a broken environment never yields a driver.
    envProblems.throwAsExecutionException()
    val driver = super.createDriver(handler, architectureType)
    configureDriver(driver)
    return driver
  }

  private fun configureDriver(driver: LLDBDriver) {
    // Without an environment the driver keeps the base class defaults.
    if (cppEnvironment == null) return

    if (cppEnvironment.isMSVC) {
      configureMSVCStepping(driver)
    }
  }

  private fun configureMSVCStepping(driver: LLDBDriver) {
    driver.autorunScriptName = "jb_lldb_init"
    driver.stepIntoClassName = "jb_lldb_stepping.StepIn"
    driver.stepOverClassName = "jb_lldb_stepping.StepOver"
    // Cleared so no custom step-out class is used alongside the MSVC step-in and step-over
    // classes.
    driver.stepOutClassName = null
  }

  @Throws(ExecutionException::class)
  override fun createDriverCommandLine(driver: DebuggerDriver, architectureType: ArchitectureType): GeneralCommandLine {
    envProblems.throwAsExecutionException()
    val commandLine = super.createDriverCommandLine(driver, architectureType)
    // Throws IllegalStateException if no environment exists; otherwise the environment adjusts the
    // command line for running.
    checkNotNull(cppEnvironment).prepare(commandLine, CidrToolEnvironment.PrepareFor.RUN)
    commandLine.setWorkDirectory(lldbWorkingDirectory)
    return commandLine
  }

  @Throws(ExecutionException::class)
  override fun createDebugProcessHandler(commandLine: GeneralCommandLine): BaseProcessHandler<*> {
    envProblems.throwAsExecutionException()
    val handler = super.createDebugProcessHandler(commandLine)
    return handler
  }

  override fun convertToLocalPath(absolutePath: String?): String? {
    // Null input passes straight through without touching the environment.
    return absolutePath?.let { checkNotNull(cppEnvironment).toLocalPath(it) }
  }

  override fun convertToEnvPath(localPath: String?): String? {
    return localPath?.let { checkNotNull(cppEnvironment).toEnvPath(it) }
  }

  override fun getHostMachine(): HostMachine {
    return checkNotNull(cppEnvironment).hostMachine
  }

  override fun isElevated(): Boolean {
    return isElevated
  }

  override fun emulateTerminal(): Boolean = isEmulateTerminal
}
