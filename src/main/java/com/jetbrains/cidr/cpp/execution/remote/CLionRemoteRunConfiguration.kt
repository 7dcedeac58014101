package com.jetbrains.cidr.cpp.execution.remote

import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import com.jetbrains.cidr.cpp.toolchains.CPPDebugger
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsConfigurable
import com.jetbrains.cidr.ui.presentablePath
import org.jetbrains.annotations.PropertyKey

/**
 * Throws [RuntimeConfigurationError] if [this] toolchain cannot be used for a remote run.
 * Unless the toolchain is a [ToolsetlessGDBToolchain], the quick fix opens the toolchain settings with [this] toolchain preselected.
 */
internal fun CPPToolchains.Toolchain.checkDebuggerToolchain(project: Project) {
  getRemoteRunToolchainProblem()?.let { errorMessage ->
    throw RuntimeConfigurationError(
      /* validationError = */ errorMessage,
      /* quickFix = */ if (this is ToolsetlessGDBToolchain) null
      else Runnable {
        // A disposed project is passed as null. If the toolchain is not in the list, indexOf
        // yields -1.
        ShowSettingsUtil.getInstance().showSettingsDialog(
          /* project = */ if (project.isDisposed) null else project,
          /* configurableClass = */ CPPToolchainsConfigurable::class.java,
        ) { it.preselectedToolchain = CPPToolchains.getInstance().toolchains.indexOf(this) }
      })
  }
}

/**
 * Returns a new [ToolsetlessGDBToolchain] for the OS type of these toolchains.
 * [gdbExecutablePath] optionally specifies the debugger executable.
 */
fun CPPToolchains.getOrCreateGDBToolchain(gdbExecutablePath: String? = null): ToolsetlessGDBToolchain =
  ToolsetlessGDBToolchain(osType, gdbExecutablePath)

/**
 * Returns a new [ToolsetlessLLDBToolchain] for the OS type of these toolchains.
 */
fun CPPToolchains.getOrCreateLLDBToolchain(): ToolsetlessLLDBToolchain =
  ToolsetlessLLDBToolchain(osType)

/**
 * MSVC is the only toolset kind rejected.
 */
fun CPPToolchains.Toolchain.isToolsetSupportedForRemote(): Boolean =
  toolSetKind != CPPToolSet.Kind.MSVC

/**
 * Returns a message describing why [this] toolchain cannot be used for a remote run, or `null` if it can.
 * With [brief] set, the short form of the message is returned.
 */
@NlsContexts.DialogMessage
fun CPPToolchains.Toolchain.getRemoteRunToolchainProblem(brief: Boolean = false): String? {
  // Read once into a local so the null check below smart-casts it for the existence check.
  val gdbExecutable = debugger.gdbExecutable
  return when {
    // Toolset support is checked first, so an MSVC toolchain is rejected whatever its debugger
    // kind.
    !isToolsetSupportedForRemote() ->
      remoteRunToolchainProblemMessage(brief,
                                       "gdbRemote.toolchain.incompatibleToolset", "gdbRemote.toolchain.incompatibleToolset.brief",
                                       toolSetKind.displayName)
    // Only a custom GDB is validated further; every other debugger kind reports no problem.
    debuggerKind != CPPDebugger.Kind.CUSTOM_GDB -> null
    gdbExecutable == null ->
      if (this is ToolsetlessGDBToolchain) {
        // The toolsetless variant has no toolchain name, so its message takes no parameter.
        remoteRunToolchainProblemMessage(brief,
                                         "gdbRemote.debuggerNotSpecified", "gdbRemote.debuggerNotSpecified.brief")
      }
      else {
        remoteRunToolchainProblemMessage(brief,
                                         "gdbRemote.toolchain.debuggerNotSpecified", "gdbRemote.toolchain.debuggerNotSpecified.brief",
                                         name)
      }
    // The existence check is skipped for WSL and SSH (remote) toolsets; for any other kind, a debugger
    // path that does not exist is reported.
    toolSetKind != CPPToolSet.Kind.WSL && toolSetKind != CPPToolSet.Kind.SSH && !gdbExecutable.exists() ->
      remoteRunToolchainProblemMessage(brief,
                                       "gdbRemote.toolchain.debuggerDoesNotExist", "gdbRemote.toolchain.debuggerDoesNotExist.brief",
                                       gdbExecutable.presentablePath)
    else -> null
  }
}

/**
 * Both keys receive the same parameters, so each bundle entry must accept them.
 */
private fun remoteRunToolchainProblemMessage(brief: Boolean,
                                             @PropertyKey(resourceBundle = "messages.CLionExecutionBundle") key: String,
                                             @PropertyKey(resourceBundle = "messages.CLionExecutionBundle") briefKey: String,
                                             vararg params: Any?): String =
  if (brief) CLionExecutionBundle.message(briefKey, *params)
  else CLionExecutionBundle.message(key, *params)
