/*
 * Runs the CMake generator for real against small projects and inspects the model it returns:
 * targets, their types, product files, sources, per-source language and dependency files. Each
 * profile gets its own Messages listener, so every reported message can be tied to the profile
 * that produced it. The last test covers the static helpers that read a -G generator from user
 * arguments, map a build type to an option and name the all target.
 */
package com.jetbrains.cidr.cpp.cmake.model

import com.intellij.idea.startApplication
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.util.system.OS
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.lang.CLanguageKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class CMakeGeneratorTest {
  /**
   * Collects every message passed in, in arrival order, for later assertions.
   */
  private class Messages : CMakeListener {
    val messages = mutableListOf<CMakeMessage>()
    override fun message(message: CMakeMessage) {
      messages.add(message)
    }
  }

  @Test
  fun generatesTheTargetsOfACMakeProject(@TempDir dir: Path) {
    startApplication(emptyList())
    val projectDir = Files.createDirectories(dir.resolve("hello"))
    Files.writeString(projectDir.resolve("CMakeLists.txt"),
                      "cmake_minimum_required(VERSION 3.10)\nproject(Hello CXX)\nadd_library(util STATIC util.cpp)\nadd_executable(hello main.cpp)\n")
    Files.writeString(projectDir.resolve("main.cpp"), "int main() { return 0; }\n")
    Files.writeString(projectDir.resolve("util.cpp"), "int util() { return 1; }\n")
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(projectDir)
    val environment = CPPEnvironment(CPPToolchains.Toolchain(OS.CURRENT))
    val debug = Messages()
    val clash = Messages()
    val buildDir = dir.resolve("build").toFile()
    // The two profiles differ in ID, name and build type but share buildDir.
    val parameters = listOf(
      CMakeGenerator.Parameters(1, "Debug", "Debug", buildDir, listOf(), true, emptyMap(), debug, environment),
      CMakeGenerator.Parameters(2, "Clash", "Release", buildDir, listOf(), true, emptyMap(), clash, environment))

    val model = CMakeGenerator(project, projectDir.toFile(), parameters, null, Charsets.UTF_8).generate(null, EmptyProgressIndicator())

    // The Debug profile reports no message at all.
    assertEquals(emptyList<CMakeMessage>(), debug.messages)
    // the second profile may not generate into the directory the first one took
    assertEquals(CMakeMessage.MessageLevel.FATAL_ERROR, clash.messages.single().level)
    assertEquals("Hello", model.projectName)
    // Targets come back in the order hello, util, although util is declared first in
    // CMakeLists.txt.
    assertEquals(listOf("hello", "util"), model.targets.map { it.name })
    val hello = model.targets[0].buildConfigurations.single()
    assertEquals(CMakeConfiguration.TargetType.EXECUTABLE, hello.targetType)
    // Both sides are canonicalized so that temp-directory symlinks cannot break the comparison;
    // the executable lands at build/hello.
    assertEquals(File(buildDir, "hello").canonicalFile, hello.productFile?.canonicalFile)
    assertEquals(listOf(projectDir.resolve("main.cpp").toFile().canonicalFile), hello.sources.map { it.canonicalFile })
    assertEquals(CMakeConfiguration.TargetType.STATIC_LIBRARY, model.targets[1].buildConfigurations.single().targetType)
    // The model's dependency files include the project's CMakeLists.txt.
    assertTrue(model.cMakeDependencyFiles.any { it.name == "CMakeLists.txt" })
    // configurationData holds one entry, for Debug; the failed Clash profile adds none.
    assertEquals(listOf("Debug"), model.configurationData.map { it.profileName })
  }

  @Test
  fun givesEachSourceTheLanguageCMakeBuildsItIn(@TempDir dir: Path) {
    startApplication(emptyList())
    val projectDir = Files.createDirectories(dir.resolve("mixed"))
    Files.writeString(projectDir.resolve("CMakeLists.txt"),
                      "cmake_minimum_required(VERSION 3.10)\nproject(Mixed C CXX)\nadd_executable(x main.c other.c)\n" +
                      "set_source_files_properties(main.c PROPERTIES LANGUAGE CXX)\n")
    Files.writeString(projectDir.resolve("main.c"), "namespace n {}\nint main() { return 0; }\n")
    Files.writeString(projectDir.resolve("other.c"), "int other(void) { return 0; }\n")
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(projectDir)
    val parameters = CMakeGenerator.Parameters(1, "Debug", "Debug", dir.resolve("build").toFile(), listOf(), true, emptyMap(),
                                               Messages(), CPPEnvironment(CPPToolchains.Toolchain(OS.CURRENT)))

    val model = CMakeGenerator(project, projectDir.toFile(), listOf(parameters), null, Charsets.UTF_8).generate(null, EmptyProgressIndicator())

    val x = model.targets.single().buildConfigurations.single()
    // Each source's language follows how CMake compiles it: main.c maps to CPP and other.c to C.
    assertEquals(mapOf("main.c" to CLanguageKind.CPP, "other.c" to CLanguageKind.C), x.sourcesMap.entries.associate { it.key.name to it.value.languageKind })
    // Per-language settings exist for exactly the two languages in use.
    assertEquals(setOf(CLanguageKind.C, CLanguageKind.CPP), x.perLanguageSettingsMap.keys)
  }

  @Test
  fun readsTheGeneratorTheUserPassed() {
    // -GNinja is the attached form of the option.
    assertEquals("Ninja", CMakeGenerator.getUserSpecifiedGenerator(listOf("-GNinja")))
    // When -G appears more than once the last one wins, so the detached -G "Unix Makefiles"
    // overrides the earlier -GNinja.
    assertEquals("Unix Makefiles", CMakeGenerator.getUserSpecifiedGenerator(listOf("-GNinja", "-G", "Unix Makefiles")))
    // A trailing -G with no value after it gives null.
    assertNull(CMakeGenerator.getUserSpecifiedGenerator(listOf("-DX=1", "-G")))
    // Unix Makefiles counts as compatible with the CodeBlocks extra generator built on it.
    assertTrue(CMakeGenerator.isCompatibleGenerator("Unix Makefiles", "CodeBlocks - Unix Makefiles"))
    // The Default build type maps to an empty option string.
    assertEquals("", CMakeGenerator.getBuildTypeOption("Default"))
    // Visual Studio generators name the all target ALL_BUILD, while Ninja uses all.
    assertEquals("ALL_BUILD", CMakeGenerator.getAllTargetName("Visual Studio 17 2022"))
    assertEquals("all", CMakeGenerator.getAllTargetName("Ninja"))
  }
}
