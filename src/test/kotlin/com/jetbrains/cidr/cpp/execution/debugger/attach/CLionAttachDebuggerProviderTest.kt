/*
 * Builds a toolchain set with one custom gdb toolchain and one bundled gdb toolchain. It then asks
 * the attach provider for debuggers, first for a local process and then for a WSL host. Repeated
 * local queries go through one user data holder, so the test can tell a reused list from a new
 * one.
 */
package com.jetbrains.cidr.cpp.execution.debugger.attach

import com.intellij.execution.process.ProcessInfo
import com.intellij.execution.wsl.WSLDistribution
import com.intellij.idea.startApplication
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.ThreeState
import com.intellij.util.system.OS
import com.intellij.xdebugger.attach.LocalAttachHost
import com.intellij.xdebugger.attach.WslAttachHost
import com.jetbrains.cidr.cpp.toolchains.CPPDebugger
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class CLionAttachDebuggerProviderTest {
  @Test
  fun `a local process gets the toolchains' own debuggers, cached per elevation, and a WSL host none of the local ones`(@TempDir dir: Path) {
    startApplication(emptyList())
    // A project made directly from the directory and the loaded plugin descriptors.
    val project = ProjectImpl(dir, PluginDescriptorLoader.loaded())
    val toolchains = CPPToolchains(OS.Linux)
    // Toolchain changes are wrapped in beginUpdate and endUpdate inside a write action.
    WriteAction.run<RuntimeException> {
      toolchains.beginUpdate()
      toolchains.addToolchain(CPPToolchains.Toolchain(OS.Linux).apply { name = "own"; setDebugger(CPPDebugger.customGdb("/usr/bin/gdb")) })
      toolchains.addToolchain(CPPToolchains.Toolchain(OS.Linux).apply { name = "plain"; setDebugger(CPPDebugger.bundledGdb()) })
      toolchains.endUpdate()
    }
    val provider = CLionAttachDebuggerProvider(true, toolchains)
    val holder = UserDataHolderBase()
    // ThreeState.YES marks pid 42 as the user's own process.
    val owned = ProcessInfo(42, "/bin/app", "app", ThreeState.YES)

    val debuggers = provider.getAvailableDebuggers(project, LocalAttachHost.INSTANCE, owned, holder)
    val names = debuggers.map { it.debuggerDisplayName }
    assertTrue("Debugger of toolchain own" in names, names.toString())
    // a toolchain set to a bundled debugger adds no entry of its own
    assertTrue(names.none { it == "Debugger of toolchain plain" }, names.toString())
    // A second call with the same holder and process returns the very same list object.
    assertSame(debuggers, provider.getAvailableDebuggers(project, LocalAttachHost.INSTANCE, owned, holder))
    // a process not known to be the user's gets its own (elevated) list
    val foreign = ProcessInfo(43, "/bin/app", "app")
    assertNotSame(debuggers, provider.getAvailableDebuggers(project, LocalAttachHost.INSTANCE, foreign, holder))

    // only the custom providers' debuggers (e.g. Swift LLDB), which are offered for any host
    val wslNames = provider.getAvailableDebuggers(project, WslAttachHost(WSLDistribution("Ubuntu")), owned, UserDataHolderBase())
      .map { it.debuggerDisplayName }
    assertTrue(wslNames.none { it.startsWith("Debugger of toolchain") }, wslNames.toString())
  }
}
