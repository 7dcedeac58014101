/*
 * Reads the version of the debugger selected in the toolchain panel and picks the warning to show
 * with it. readAndCheckVersion branches on the debugger kind. Custom debuggers use their
 * registered descriptor and LLDB kinds use an LLDB driver configuration. Every other kind goes
 * through a GDB, from an environment built on the panel's current settings or, for bundled GDB
 * with Docker Rosetta integration, from a native toolchain.
 */
package com.jetbrains.cidr.cpp.toolchains.ui

import com.intellij.util.system.OS
import com.jetbrains.cidr.ToolVersion
import com.jetbrains.cidr.cpp.ToolchainsBundle
import com.jetbrains.cidr.cpp.toolchains.CLionToolchainDebuggerProvider
import com.jetbrains.cidr.cpp.toolchains.CPPDebugger
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsPanel
import com.jetbrains.cidr.cpp.toolchains.isToolSetGdb
import com.jetbrains.cidr.cpp.toolchains.CheckedVersion
import com.jetbrains.cidr.cpp.toolchains.CudaGDB
import com.jetbrains.cidr.cpp.toolchains.GDB
import com.jetbrains.cidr.cpp.toolchains.TrivialNativeToolchain
import com.jetbrains.cidr.cpp.toolchains.VersionChecker
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriverConfiguration
import java.util.function.Supplier

class DebuggerVersionChecker(private val panel: ToolchainPanel) : VersionChecker<Triple<CPPDebugger?, Supplier<String?>?, Boolean>>(false, "debugger version checker") {
  /**
   * An invalid debugger becomes null. Without Docker settings, the architecture supplier is null
   * and the SSH-server flag is false.
   */
  override fun getSelectedItem(): Triple<CPPDebugger?, Supplier<String?>?, Boolean> {
    return Triple(panel.selectedDebugger?.validOrNull, panel.myDockerSettingsComponent?.imageArchSupplier, panel.myDockerSettingsComponent?.isSshServerSelected ?: false)
  }

  override fun readAndCheckVersion(selectedToolSet: CPPToolSet, selectedItem: Triple<CPPDebugger?, Supplier<String?>?, Boolean>): CheckedVersion? {
    val (debugger, architectureSupplier, _) = selectedItem
    // The architecture is read before the null-debugger check, so the supplier runs even when no
    // debugger is selected.
    val imageArchitecture: String? = architectureSupplier?.get()
    if (debugger == null) return null
    val tc = CPPToolchainsPanel.createTemplateToolchain()
    panel.apply(tc)
    val environment = CPPEnvironment(tc)
    if (debugger.kind === CPPDebugger.Kind.CUSTOM_DEBUGGER) {
      val descriptor = CLionToolchainDebuggerProvider.findDebugger(debugger.customDebuggerId)
      // A custom debugger id with no registered descriptor gives no version plus the
      // unknown-debugger warning.
      if (descriptor == null) {
        return CheckedVersion("Debugger", null as ToolVersion?, ToolchainsBundle.message("unknown.debugger.warning"))
      }
      val version = descriptor.version ?: ToolVersion.createUnknown("")
      val warning = descriptor.getVersionWarning(version)
      return CheckedVersion("Debugger", version, warning)
    }
    if (debugger.kind === CPPDebugger.Kind.BUNDLED_LLDB) {
      val cfg = LLDBDriverConfiguration()
      return CheckedVersion("Debugger", cfg.readToolVersion(), bundled = true)
    }
    if (debugger.kind === CPPDebugger.Kind.CUSTOM_LLDB) {
      val cfg = LLDBDriverConfiguration()
      cfg.setCustomLLDBPath(debugger.customPath)
      return CheckedVersion("Debugger", cfg.readToolVersion(), bundled = false)
    }
    // When Rosetta integration is possible, bundled GDB comes from a plain native toolchain for
    // the current OS instead of the panel's environment.
    val canHaveDockerRosettaIntegration: Boolean = panel.canHaveDockerRosettaIntegration(selectedItem.third)
    val gdb: GDB?
    if (canHaveDockerRosettaIntegration && debugger.kind === CPPDebugger.Kind.BUNDLED_GDB) {
      gdb = CPPEnvironment(TrivialNativeToolchain.forDebugger(debugger, OS.CURRENT)).gdb
    }
    else {
      gdb = environment.gdb
    }
    // CUDA GDB is checked by its CUDA version, and a null version gives no warning.
    if (gdb is CudaGDB) {
      val version  = gdb.readCudaVersion()
      val warning = version?.let { CudaGDB.checkVersion(it) }
      return CheckedVersion("Debugger", version, warning)
    }
    val version: ToolVersion? = gdb?.readToolVersion()

    var warning: String? = null
    // Without a readable version the result has no version and no warning. Otherwise the Docker
    // debugger warning is the fallback.
    if (version != null) {
      warning = panel.dockerDebuggerWarning(debugger.kind, imageArchitecture, canHaveDockerRosettaIntegration)
    }
    else {
      return CheckedVersion("Debugger", null as String?)
    }
    // Bundled GDB gets only the Docker warning and skips the executable-name checks.
    if (debugger.kind === CPPDebugger.Kind.BUNDLED_GDB) {
      return CheckedVersion("Debugger", version, warning, bundled = true)
    }
    // gdb cannot be null here, because a null gdb gives a null version, which returned above.
    val gdbExecutable: String = gdb!!.executable.name
    var gdbWarning: String? = null
    // These are substring tests on the file name, and gdb is tested first. A name containing both
    // gdb and lldb therefore gets GDB's own version warning, falling back to the Docker one.
    if (gdbExecutable.contains("gdb")) {
      gdbWarning = GDB.checkVersion(version)
      if (gdbWarning == null) {
        gdbWarning = warning
      }
    }
    else if (gdbExecutable.contains("lldb")) {
      // An LLDB binary chosen as GDB gets a hint to use the custom LLDB option instead.
      gdbWarning = ToolchainsBundle.message("settings.select.use.custom.lldb", ToolchainsBundle.message("cpp.toolchains.custom.lldb.exe"))
    }
    else {
      gdbWarning = ToolchainsBundle.message("settings.select.not.a.gdb.executable")
    }
    // gdbPackaged compares the debugger's configured GDB path, not the resolved executable, with
    // the tool set.
    return CheckedVersion("Debugger", version, gdbWarning, gdbPackaged = selectedToolSet.isToolSetGdb(debugger.gdbExecutable))
  }
}
