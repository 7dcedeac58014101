/*
 * Run configuration that opens a core dump in a debugger. It holds the debugger choice and the
 * core dump parameters (core dump path, symbol file, path mappings), which the editor fills in.
 * checkConfiguration validates them, getState turns them into a launch, and
 * writeExternal/readExternal store them as XML attributes plus a mapping list. Attributes missing
 * from the XML read back as empty strings.
 */
package com.jetbrains.cidr.cpp.execution.coredump

import com.intellij.execution.Executor
import com.intellij.execution.configurations.CommandLineState
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.execution.configurations.LocatableConfigurationBase
import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.execution.configurations.RuntimeConfigurationWarning
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.RunConfigurationWithSuppressedDefaultRunAction
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.cpp.CLionExecutionBundle.message
import com.jetbrains.cidr.cpp.execution.remote.DebuggerData
import com.jetbrains.cidr.cpp.execution.remote.DebuggerSourceKind
import com.jetbrains.cidr.cpp.execution.remote.load
import com.jetbrains.cidr.cpp.execution.remote.save
import com.jetbrains.cidr.execution.CidrCommandLineState
import com.jetbrains.cidr.execution.CidrRunProfile
import java.io.File
import org.jdom.Element

class CidrCoreDumpRunConfiguration(
  project: Project, name: String?,
  factory: ConfigurationFactory =
    ConfigurationTypeUtil.findConfigurationType(
      CidrCoreDumpRunConfigurationType::class.java
    )
) : LocatableConfigurationBase<CidrCoreDumpRunConfiguration>(project, factory, name), RunConfigurationWithSuppressedDefaultRunAction, CidrRunProfile {

  /**
   * Defaults to the bundled debugger chosen for the current OS.
   */
  var debuggerData = DebuggerData(DebuggerSourceKind.Bundle.defaultForOS())
  var params = CidrCoreDumpDebugParameters()

  override fun getConfigurationEditor(): SettingsEditor<CidrCoreDumpRunConfiguration> {
    return CidrCoreDumpRunConfigurationEditor()
  }

  /**
   * Checks run in order: external debugger path, core dump, then symbol file. The first failure
   * throws, so later problems are not reported.
   */
  override fun checkConfiguration() {
    val kind = debuggerData.kind
    // Bundled debuggers need no path; only an External kind with a blank path fails.
    if (kind is DebuggerSourceKind.External && kind.path.isBlank()) {
      throw RuntimeConfigurationError(message("gdbRemote.debuggerNotSpecified"))
    }

    params.run {
      if (coreDump.isBlank()) {
        throw RuntimeConfigurationError(message("coredump.coredump.missing"))
      } else if (!File(coreDump).exists()) {
        throw RuntimeConfigurationError(message("coredump.coredump.invalid", coreDump))
      }

      // The symbol file is checked only for GDB. A blank path is an error, but a path that does
      // not exist only raises a warning.
      if (debuggerData.isGDB) {
        if (symbolFile.isBlank()) {
          throw RuntimeConfigurationError(message("coredump.symbolFile.missing"))
        } else if (!File(symbolFile).exists()) {
          throw RuntimeConfigurationWarning(message("coredump.symbolFile.invalid", symbolFile))
        }
      }
    }
  }

  override fun getState(executor: Executor, environment: ExecutionEnvironment): CommandLineState {
    // The toolchain is fetched or created at launch time, not when the configuration is edited.
    val toolchain = debuggerData.getOrCreateDebuggerToolchain()
    val launcher = CoreDumpLauncher(environment.project, params, toolchain)
    return CidrCommandLineState(environment, launcher)
  }

  override fun writeExternal(element: Element) {
    super.writeExternal(element)
    debuggerData.writeExternal(element)
    // Paths are stored with forward slashes, so the XML reads the same on any OS.
    element.setAttribute("coreDump", FileUtil.toSystemIndependentName(params.coreDump))
    element.setAttribute("symbolFile", FileUtil.toSystemIndependentName(params.symbolFile))
    element.save(params.pathMappings)
  }

  override fun readExternal(element: Element) {
    super.readExternal(element)
    debuggerData.readExternal(element)
    // A missing attribute becomes an empty string, which checkConfiguration then reports as
    // missing.
    params = CidrCoreDumpDebugParameters(
      element.getAttributeValue("coreDump") ?: "",
      element.getAttributeValue("symbolFile") ?: "",
      element.load()
    )
  }

  override fun suggestedName(): String {
    // The name is the last path segment, e.g. "/tmp/dumps/core.1234" gives "core.1234". A name of
    // 30 or more characters is cut to its first 30 characters plus "...", so a 40-character name
    // becomes 33 characters. An empty core dump path gives an empty name.
    val suggestedName = FileUtil.toSystemIndependentName(params.coreDump).substringAfterLast('/')
    return if (suggestedName.length < 30) suggestedName
    else suggestedName.substring(0, 30) + "..."
  }
}
