/*
 * Checks the compilation-database step registered among the CMakeRunnerStep extensions. With the
 * advanced setting off, it returns the same parameters object. With the setting on, it adds
 * CMAKE_EXPORT_COMPILE_COMMANDS=1 to the environment while keeping the existing variables and
 * CMake arguments.
 */
package com.jetbrains.cidr.cpp.cmake.compdb

import com.intellij.idea.startApplication
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.util.system.OS
import com.jetbrains.cidr.cpp.cmake.CMakeRunnerStep
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class CompDBEnvironmentInjectorTest {
  @AfterEach
  fun reset() = AdvancedSettings.setBoolean(CompDBResolverConfiguration.ENABLED_ADVANCED_SETTINGS_KEY, false)

  @Test
  fun `the registered step asks CMake for a compilation database only while the lookup is on`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // single fails the test unless exactly one registered step is a CompDBEnvironmentInjector.
    val step = CMakeRunnerStep.EP_NAME.extensionList.single { it is CompDBEnvironmentInjector }
    val parameters = CMakeRunnerStep.Parameters(CPPEnvironment(CPPToolchains.Toolchain(OS.CURRENT)), dir, dir.resolve("build"),
                                                listOf("-DX=1"), true, mapOf("CC" to "clang")) { }

    // assertSame rather than assertEquals: with the setting off, the step must hand back the very
    // instance it received.
    assertSame(parameters, step.modifyParameters(project, parameters))

    AdvancedSettings.setBoolean(CompDBResolverConfiguration.ENABLED_ADVANCED_SETTINGS_KEY, true)
    val modified = step.modifyParameters(project, parameters)
    assertEquals(mapOf("CC" to "clang", "CMAKE_EXPORT_COMPILE_COMMANDS" to "1"), modified.additionalEnvironment)
    assertEquals(listOf("-DX=1"), modified.parameters)
  }
}
