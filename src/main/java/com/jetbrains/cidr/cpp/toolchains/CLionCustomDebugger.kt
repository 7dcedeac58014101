package com.jetbrains.cidr.cpp.toolchains

import com.intellij.execution.ExecutionException
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.xdebugger.attach.XAttachHost
import com.jetbrains.cidr.ToolVersion
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration
import org.jetbrains.annotations.ApiStatus

/**
 * Interface for custom debuggers compatible with CLion. To add a debugger, implement this interface
 * and return it from a [CLionToolchainDebuggerProvider].
 *
 * @see com.jetbrains.cidr.execution.debugger.backend
 */
@ApiStatus.Experimental
@ApiStatus.Internal
interface CLionCustomDebugger {

  /** Debugger unique id. */
  val id: String

  /** Readable debugger description */
  val description: String

  /**
   * Debugger version.
   */
  @get:RequiresBackgroundThread
  val version: ToolVersion? get() = null

  /**
   * Receives the debugger version and decides if user should receive a warning about the version of
   * the debugger.
   */
  fun getVersionWarning(version: ToolVersion?): String? = null

  /** Defines if debugger can be used with a toolset */
  fun isApplicable(toolset: CPPToolSet): Boolean

  /** Creates a driver config for launching the debugger. */
  @Throws(ExecutionException::class)
  fun createDriverConfiguration(
    project: Project, environment: CPPEnvironment, isElevated: Boolean = false, isEmulateTerminal: Boolean = false
  ): DebuggerDriverConfiguration

  /** Creates a driver config for the "Attach To Process" dialog. */
  fun createDriverConfigurationForAttach(
    project: Project, attachHost: XAttachHost, isElevated: Boolean = false
  ): DebuggerDriverConfiguration? = null
}
