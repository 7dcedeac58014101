/*
 * Each test writes a small CMake project, turns on the resolver lookup and links the project. It
 * then blocks until the resolver's first scan ends and reads the source files of the
 * configurations in the CMake-CompDB-Resolves group, relative to the temp directory. One case
 * finds a nested build's compile database under the build directory. The other finds one placed in
 * the project tree and skips an entry whose compiler is of no known kind.
 */
package com.jetbrains.cidr.cpp.cmake.compdb

import com.intellij.idea.startApplication
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** After a CMake reload the resolver adds resolve configurations for the compile commands CMake's own model leaves out. */
class CompDBResolverServiceTest {
  @AfterEach
  fun reset() {
    // Resets the switch, the scan depth and the project-root flag after each test, because
    // AdvancedSettings and Registry values outlive a single test.
    AdvancedSettings.setBoolean(CompDBResolverConfiguration.ENABLED_ADVANCED_SETTINGS_KEY, false)
    Registry.get(CompDBResolverConfiguration.DEPTH_REGISTRY_KEY).setValue(0)
    Registry.get(CompDBResolverConfiguration.PROJECT_ROOT_REGISTRY_KEY).setValue(false)
  }

  /** Links and reloads the CMake project in [dir] with the lookup on; returns the source files the resolver added. */
  private fun resolvedSourcesAfterReload(dir: Path, cmakeLists: String, scanProjectRoot: Boolean): List<String> {
    Files.writeString(dir.resolve("CMakeLists.txt"), cmakeLists)
    Files.writeString(dir.resolve("main.c"), "int main(void) { return 0; }\n")
    AdvancedSettings.setBoolean(CompDBResolverConfiguration.ENABLED_ADVANCED_SETTINGS_KEY, true)
    // All three settings are written before the application starts and the project is linked, so
    // the scan started by linking already sees them.
    Registry.get(CompDBResolverConfiguration.DEPTH_REGISTRY_KEY).setValue(3)
    Registry.get(CompDBResolverConfiguration.PROJECT_ROOT_REGISTRY_KEY).setValue(scanProjectRoot)
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    CMakeWorkspace.getInstance(project).linkCMakeProject(dir.toFile())
    // Waits up to 60 seconds for the first scan; withTimeout throws if it takes longer, which
    // fails the test.
    runBlocking { withTimeout(60_000) { CompDBResolverService.getInstance(project).awaitInitialScan() } }
    // Each source URL is cut down to the part after the temp directory's name and a slash; for
    // example, a URL ending in that name followed by /vendored/lib.c becomes vendored/lib.c.
    return OCWorkspace.getInstance(project).getConfigurations("CMake-CompDB-Resolves")
      .flatMap { it.sourceUrls }.map { it.substringAfter(dir.fileName.toString() + "/") }
  }

  @Test
  fun `a reload adds the compile commands of a nested build that CMake's model does not cover`(@TempDir dir: Path) {
    Files.createDirectories(dir.resolve("vendored"))
    Files.writeString(dir.resolve("vendored/CMakeLists.txt"), "cmake_minimum_required(VERSION 3.10)\nproject(vendored C)\nadd_library(lib STATIC lib.c)\n")
    Files.writeString(dir.resolve("vendored/lib.c"), "int lib(void) { return 1; }\n")
    // During the reload, execute_process configures vendored/ as a separate build under the main
    // build directory, so lib.c never enters CMake's model of demo.
    val cmakeLists = "cmake_minimum_required(VERSION 3.10)\nproject(demo C)\nadd_executable(demo main.c)\n" +
                     "execute_process(COMMAND \${CMAKE_COMMAND} -S \${CMAKE_SOURCE_DIR}/vendored -B \${CMAKE_BINARY_DIR}/vendored)\n"

    // main.c has CMake's own configuration, so only the nested build's file is added.
    assertEquals(listOf("vendored/lib.c"), resolvedSourcesAfterReload(dir, cmakeLists, scanProjectRoot = false))
  }

  @Test
  fun `a command whose compiler is of no known kind is skipped`(@TempDir dir: Path) {
    Files.createDirectories(dir.resolve("tools"))
    for (name in listOf("a.c", "b.c")) Files.writeString(dir.resolve("tools/$name"), "int f(void) { return 0; }\n")
    val tools = dir.resolve("tools")
    // A hand-written compile database: a.c is compiled with cc, while b.c's command starts with
    // /bin/true, the compiler of no known kind named in the test.
    Files.writeString(tools.resolve("compile_commands.json"), """
      [{"directory": "$tools", "file": "a.c", "arguments": ["cc", "-c", "a.c"]},
       {"directory": "$tools", "file": "b.c", "arguments": ["/bin/true", "-c", "b.c"]}]
    """.trimIndent())

    // scanProjectRoot is true here so that tools/ inside the project tree is scanned.
    val sources = resolvedSourcesAfterReload(dir, "cmake_minimum_required(VERSION 3.10)\nproject(demo C)\nadd_executable(demo main.c)\n", scanProjectRoot = true)
    // Only a.c appears: main.c is covered by CMake's own configuration, and b.c is skipped.
    assertEquals(listOf("tools/a.c"), sources)
  }
}
