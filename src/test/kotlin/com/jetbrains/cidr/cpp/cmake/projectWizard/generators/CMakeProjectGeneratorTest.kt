/*
 * Generates projects with CMakeCLibraryProjectGenerator and CMakeCUDAProjectGenerator and checks
 * the CMakeLists.txt and files they write. When a cmake executable is on PATH, the C library
 * project is also configured with it. The generate helper opens the directory as a project and
 * passes a minimal module together with settings from the generator's peer.
 */
package com.jetbrains.cidr.cpp.cmake.projectWizard.generators

import com.intellij.idea.startApplication
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.cpp.cmake.projectWizard.generators.settings.CMakeProjectSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.readText

class CMakeProjectGeneratorTest {
  /**
   * libraryType is set on the peer's settings before generation. Null leaves it unset, as the CUDA
   * test does.
   */
  private fun generate(dir: Path, generator: CMakeProjectGenerator, libraryType: String? = null) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val module = object : Module {
      override fun getName() = "m"
      override fun getProject() = project
    }
    val settings = generator.createPeer().settings
    (settings as CMakeProjectSettings).libraryType = libraryType
    generator.generateProject(project, LocalFileSystem.getInstance().findFileByNioFile(dir)!!, settings, module)
  }

  @Test
  fun cLibraryProjectConfiguresWithCMake(@TempDir root: Path) {
    // The name starts with a digit and holds a '-', which the header guard below must turn into an
    // identifier.
    val dir = Files.createDirectory(root.resolve("2d-shapes"))
    generate(dir, CMakeCLibraryProjectGenerator(), "STATIC")

    val cmakeLists = dir.resolve("CMakeLists.txt").readText()
    assertTrue(cmakeLists.contains("project(2d-shapes C)"), cmakeLists)
    assertTrue(cmakeLists.contains("set(CMAKE_C_STANDARD 11)"), cmakeLists)
    assertTrue(cmakeLists.contains("add_library(2d-shapes STATIC library.c library.h)"), cmakeLists)
    // For "2d-shapes" the expected guard is _2D_SHAPES_LIBRARY_H: upper case, '-' as '_', and a
    // leading '_'.
    assertTrue(dir.resolve("library.h").readText().startsWith("#ifndef _2D_SHAPES_LIBRARY_H"))

    // Takes the first PATH entry that holds an executable file named exactly "cmake".
    val cmake = System.getenv("PATH").split(File.pathSeparator).map { File(it, "cmake") }.firstOrNull { it.canExecute() }
    assumeTrue(cmake != null, "cmake is not installed")
    val process = ProcessBuilder(cmake!!.path, "-S", ".", "-B", "build").directory(dir.toFile()).redirectErrorStream(true).start()
    // Reading all output first drains the pipe, and the read only returns once the process closes
    // it, so the wait below does not block on a full buffer.
    val output = process.inputStream.readAllBytes().decodeToString()
    assertTrue(process.waitFor(120, TimeUnit.SECONDS))
    // The captured cmake output is shown if the exit code is not 0.
    assertEquals(0, process.exitValue(), output)
  }

  @Test
  fun cudaExecutableUsesCudaLanguageAndSeparableCompilation(@TempDir root: Path) {
    val dir = Files.createDirectory(root.resolve("kernel"))
    generate(dir, CMakeCUDAProjectGenerator())

    val cmakeLists = dir.resolve("CMakeLists.txt").readText()
    assertTrue(cmakeLists.contains("project(kernel CUDA)"), cmakeLists)
    assertTrue(cmakeLists.contains("set(CMAKE_CUDA_STANDARD 14)"), cmakeLists)
    assertTrue(cmakeLists.contains("add_executable(kernel main.cu)"), cmakeLists)
    assertTrue(cmakeLists.contains("CUDA_SEPARABLE_COMPILATION ON"), cmakeLists)
    // The CUDA generator is expected to write exactly these two files.
    assertEquals(setOf("CMakeLists.txt", "main.cu"), dir.toFile().list()!!.toSet())
  }
}
