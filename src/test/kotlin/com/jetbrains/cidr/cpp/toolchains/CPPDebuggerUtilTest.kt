/*
 * Checks how createDriverConfiguration picks a debugger driver configuration from a toolchain's
 * debugger. The environment helper wraps a fresh toolchain for the current OS, holding the given
 * debugger, in a CPPEnvironment. The test opens a project in a temporary directory and expects the
 * GDB and LLDB configurations for the built-in kinds. A custom debugger id must then fail until a
 * provider listing that id is registered, after which the provider's own configuration object
 * comes back. Registered extensions live in the shared extension area, so forgetProviders resets
 * it after every test.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.execution.ExecutionException
import com.intellij.idea.startApplication
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.util.system.OS
import com.jetbrains.cidr.cpp.execution.debugger.backend.CLionGDBDriverConfiguration
import com.jetbrains.cidr.cpp.execution.debugger.backend.CLionLLDBDriverConfiguration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class CPPDebuggerUtilTest {
  /**
   * Builds the toolchain for the host OS and sets its debugger before wrapping it, so each call
   * gives an independent environment that differs only in the debugger.
   */
  private fun environment(debugger: CPPDebugger) = CPPEnvironment(CPPToolchains.Toolchain(OS.CURRENT).apply { setDebugger(debugger) })

  /**
   * Runs after every test, so the provider registered below does not stay visible to later tests
   * that use the same extension area.
   */
  @AfterEach
  fun forgetProviders() = ExtensionsAreaImpl.getInstance().reset()

  @Test
  fun toolchainsDebuggerChoosesTheDriverConfiguration(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // A custom GDB given only by the name gdb still maps to the GDB driver configuration, and the
    // bundled LLDB maps to the LLDB one.
    assertInstanceOf(CLionGDBDriverConfiguration::class.java, createDriverConfiguration(project, environment(CPPDebugger.customGdb("gdb"))))
    assertInstanceOf(CLionLLDBDriverConfiguration::class.java, createDriverConfiguration(project, environment(CPPDebugger.bundledLldb())))

    // a custom debugger comes from the provider that lists its id, and there is no fallback
    val custom = environment(CPPDebugger.customDebugger("test.custom.debugger"))
    assertEquals("Debugger provider test.custom.debugger is not found",
                 assertThrows(ExecutionException::class.java) { createDriverConfiguration(project, custom) }.message)
    // Built before registration, so the fake debugger can hand back this very instance and
    // assertSame can recognise it.
    val expected = CLionGDBDriverConfiguration(project, environment(CPPDebugger.customGdb("gdb")))
    // Registers under the extension point name the lookup searches; the provider offers one
    // debugger whose id matches the environment's and which accepts any toolset.
    ExtensionsAreaImpl.getInstance().registerExtension("cidr.debugger.toolchainDebuggerProvider", object : CLionToolchainDebuggerProvider {
      override fun getDebuggers() = listOf(object : CLionCustomDebugger {
        override val id = "test.custom.debugger"
        override val description = "test"
        override fun isApplicable(toolset: CPPToolSet) = true
        // Ignores the project, environment and both flags and returns the prepared instance, which
        // shows that the lookup delegates to the custom debugger.
        override fun createDriverConfiguration(project: Project, environment: CPPEnvironment, isElevated: Boolean, isEmulateTerminal: Boolean) = expected
      })
    })
    // The same object, not just the same type, so the result came from the provider and not from a
    // newly built configuration.
    assertSame(expected, createDriverConfiguration(project, custom))
  }
}
