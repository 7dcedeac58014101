/*
 * Declares the extension point through which toolchain debuggers are plugged in. Each provider has
 * an id and a display description, reports its debugger version, may warn about that version, says
 * whether it fits a given tool set, and builds the driver configuration used to launch a debug
 * session. getProvider looks a provider up by id among the registered extensions.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.execution.ExecutionException
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.cidr.ToolVersion
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls

@ApiStatus.Internal
@ApiStatus.Experimental
interface CLionToolchainDebuggerProvider {
  val id: @NonNls String

  val description: @Nls String

  /**
   * Returns the version of the toolchain's debugger.
   */
  @get:RequiresBackgroundThread
  val version: ToolVersion

  /**
   * Returns a message in case of version [version] is not supported yet.
   */
  fun getVersionWarning(version: ToolVersion?): @Nls String? {
    // By default there is no warning for any version, including null.
    return null
  }

  fun isApplicable(toolset: CPPToolSet): Boolean

  @Throws(ExecutionException::class)
  fun createDriverConfiguration(
    project: Project,
    environment: CPPEnvironment,
    isElevated: Boolean = false,
    isEmulateTerminal: Boolean = false,
  ): DebuggerDriverConfiguration

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<CLionToolchainDebuggerProvider> =
      ExtensionPointName.create("cidr.debugger.toolchainDebuggerProvider")

    @JvmStatic
    fun getProvider(providerId: String?): CLionToolchainDebuggerProvider? {
      if (providerId == null) return null
      // If several providers share an id, the first registered match wins; an unknown id yields
      // null.
      return EP_NAME.getExtensionList().find { it.id == providerId }
    }
  }
}
