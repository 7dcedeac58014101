/*
 * Checks how OCCommandLineConfigurator rewrites a command line for Apple platforms, and how
 * CidrExecUtil extends the dynamic loader search paths. The shared parameters give a working
 * directory, two program arguments, and two environment variables, one of which is
 * DYLD_INSERT_LIBRARIES. For macOS with an architecture, the executable is expected to run through
 * arch, with the DYLD variable moved into its arguments. For simulator and device platforms, the
 * executable stays, and OS_ACTIVITY_DT_MODE is added unless the command line already has it.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.apple.sdk.ArchitectureValue
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.Test
import java.io.File
import java.lang.reflect.Proxy

class OCCommandLineConfiguratorTest {
  /**
   * Proxy project whose handler answers every call with null; the configurator only needs a
   * Project to hold.
   */
  private val project = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Project::class.java)) { _, _, _ -> null } as Project

  private fun parameters() = CidrProgramParameters().apply {
    workingDirectory = "/tmp/work"
    programParametersList.addAll(listOf("-v", "input.txt"))
    env = mutableMapOf("DYLD_INSERT_LIBRARIES" to "/tmp/libx.dylib", "MODE" to "debug")
  }

  /**
   * Platform built from the type's own names, version 1.0, rooted in a fixed folder.
   */
  private fun platform(type: ApplePlatform.Type) = ApplePlatform(type.platformName, type, File("/tmp/platform"), type.name, "1.0")

  @Test
  fun macOSRunWithArchGoesThroughArchWithTheDyldVariables() {
    // These two tests run only on hosts that are not a Mac.
    assumeFalse(SystemInfo.isMac)
    val cl = GeneralCommandLine("/tmp/build/MyApp")
    OCCommandLineConfigurator(project, parameters(), platform(ApplePlatform.Type.MACOS), ArchitectureValue.x86_64, "/tmp/build", true)
      .configureCommandLine(cl)
    assertEquals("arch", cl.exePath)
    // After -e comes the DYLD variable, then the architecture flag, then the original executable
    // and the program arguments, in that order.
    assertEquals(listOf("-e", "DYLD_INSERT_LIBRARIES=/tmp/libx.dylib", "-x86_64", "/tmp/build/MyApp", "-v", "input.txt"),
                 cl.parametersList.list)
    // Only MODE remains in the environment, since DYLD_INSERT_LIBRARIES moved into the arch
    // arguments.
    assertEquals(mapOf("MODE" to "debug"), cl.environment)
    assertEquals(File("/tmp/work"), cl.workDirectory)
  }

  @Test
  fun deviceAndSimulatorRunsGetActivityModeUnlessSet() {
    assumeFalse(SystemInfo.isMac)
    val cl = GeneralCommandLine("/tmp/build/MyApp")
    OCCommandLineConfigurator(project, parameters(), platform(ApplePlatform.Type.IOS_SIMULATOR), ArchitectureValue.x86_64, null, true)
      .configureCommandLine(cl)
    // On the simulator the executable is kept and DYLD_INSERT_LIBRARIES stays in the environment
    // beside OS_ACTIVITY_DT_MODE=1.
    assertEquals("/tmp/build/MyApp", cl.exePath)
    assertEquals("1", cl.environment["OS_ACTIVITY_DT_MODE"])
    assertEquals("/tmp/libx.dylib", cl.environment["DYLD_INSERT_LIBRARIES"])

    // A value already on the command line must survive configuration, even with empty parameters.
    val preset = GeneralCommandLine("/tmp/build/MyApp").withEnvironment("OS_ACTIVITY_DT_MODE", "0")
    OCCommandLineConfigurator(project, CidrProgramParameters(), platform(ApplePlatform.Type.IOS), ArchitectureValue.x86_64, null, false)
      .configureCommandLine(preset)
    assertEquals("0", preset.environment["OS_ACTIVITY_DT_MODE"])
  }

  @Test
  fun buildPathIsAddedToTheDyldSearchPaths() {
    val env = mutableMapOf("DYLD_LIBRARY_PATH" to "/usr/local/lib")
    CidrExecUtil.appendBuildPathVars(env, "/tmp/build")
    // A null build path leaves the map as the first call left it.
    CidrExecUtil.appendBuildPathVars(env, null)
    assertEquals("/tmp/build", env["DYLD_FRAMEWORK_PATH"])
    // DYLD_FRAMEWORK_PATH was absent and becomes just the build path. DYLD_LIBRARY_PATH keeps
    // /usr/local/lib and gets /tmp/build appended after the path separator.
    assertEquals("/usr/local/lib" + File.pathSeparator + "/tmp/build", env["DYLD_LIBRARY_PATH"])
  }
}
