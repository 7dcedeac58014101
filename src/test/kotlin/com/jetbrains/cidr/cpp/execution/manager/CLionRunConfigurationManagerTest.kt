/*
 * Opens a real CMake project with two executables and one static library, then checks the run
 * configurations made when the project loads. It also checks what updateRunConfigurations does to
 * configurations added by hand: one for a target that does not exist and one naming a build
 * configuration the project does not have. Configurations are read back from RunManager in its
 * listing order each time configurations() is called.
 */
package com.jetbrains.cidr.cpp.execution.manager

import com.intellij.execution.RunManager
import com.intellij.idea.startApplication
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.cpp.cmake.CMakeProjectOpenProcessor
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfigurationType
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/**
 * A CMake reload makes one run configuration per executable target; later updates keep them, drop those of vanished
 * targets and point those of vanished build configurations at the target's default one.
 */
class CLionRunConfigurationManagerTest {
  @Test
  fun aReloadMakesOneConfigurationPerExecutableTarget(@TempDir dir: Path) {
    startApplication(emptyList())
    // tool is declared before app, and util is a static library rather than an executable.
    Files.writeString(dir.resolve("CMakeLists.txt"),
                      "cmake_minimum_required(VERSION 3.10)\nproject(Two CXX)\nadd_executable(tool main.cpp)\nadd_library(util STATIC util.cpp)\nadd_executable(app main.cpp)\n")
    Files.writeString(dir.resolve("main.cpp"), "int main() { return 0; }\n")
    Files.writeString(dir.resolve("util.cpp"), "int util() { return 1; }\n")

    val project = CMakeProjectOpenProcessor().doOpenProject(LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir)!!, null, false)!!

    val runManager = RunManager.getInstance(project)
    fun configurations() = runManager.allSettings.map { it.configuration as CMakeAppRunConfiguration }
    // app is listed before tool although tool is declared first, and the library util gets no
    // configuration.
    assertEquals(listOf("app", "tool"), configurations().map { it.name })
    assertEquals(listOf("app", "tool"), configurations().map { it.getCMakeTarget()!!.name })
    assertEquals("app", runManager.selectedConfiguration!!.name)

    // a configuration of a vanished target goes; one naming a vanished build configuration gets the target's default one
    val type = CMakeAppRunConfigurationType.getInstance()
    // stale names a target that CMakeLists.txt does not define. release names app with a Release
    // build configuration, and the update below must replace that build configuration.
    val stale = CMakeAppRunConfiguration(project, type, "gone").apply { targetName = "gone" }
    val release = CMakeAppRunConfiguration(project, type, "app Release").apply { targetAndConfigurationData = BuildTargetAndConfigurationData(null, "app", "Release") }
    listOf(stale, release).forEach { runManager.addConfiguration(runManager.createConfiguration(it, type)) }
    CLionRunConfigurationManager.getInstance(project).updateRunConfigurations(CMakeRunConfigurationManagerHelper())

    // The update drops 'gone' and keeps 'app Release' after the two configurations made on load.
    assertEquals(listOf("app", "tool", "app Release"), configurations().map { it.name })
    // Release is replaced by Debug, the default build configuration of the target.
    assertEquals("Debug", release.targetAndConfigurationData!!.configurationName)
  }
}
