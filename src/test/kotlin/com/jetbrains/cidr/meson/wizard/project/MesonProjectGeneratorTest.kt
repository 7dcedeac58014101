/*
 * Runs the Meson project generator end to end into a temporary directory and inspects the files it
 * writes. A shared helper starts the application, opens the directory as a project, sets language,
 * type and C standard on the generator, and calls generateProject with a minimal module. The
 * library case checks that a directory name starting with a digit becomes a sanitized target name
 * and header guard. The executable case checks the exact file set and, when a meson binary is on
 * PATH, that `meson setup` succeeds on the result.
 */
package com.jetbrains.cidr.meson.wizard.project

import com.intellij.idea.startApplication
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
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

class MesonProjectGeneratorTest {
  /**
   * The properties are set before generateProject runs, so the written files reflect this
   * language, type and the C99 standard.
   */
  private fun generate(dir: Path, language: MesonProjectGeneratorLanguage, type: MesonProjectGeneratorType) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val generator = MesonProjectGenerator()
    generator.languageProperty.set(language)
    generator.typeProperty.set(type)
    generator.cStandardProperty.set(MesonProjectGeneratorCStandard.C99)
    // The module handed to generateProject supplies only a name and the opened project.
    val module = object : Module {
      override fun getName() = "m"
      override fun getProject() = project
    }
    // findFileByNioFile returns null for a path the local file system cannot resolve; the
    // directory was created just before, so `!!` is expected to hold.
    generator.generateProject(project, LocalFileSystem.getInstance().findFileByNioFile(dir)!!, generator.createPeer().settings, module)
  }

  @Test
  fun libraryProjectExportsItsHeader(@TempDir root: Path) {
    // The name has a leading digit and a hyphen, so the project keeps '2d-shapes' while the target
    // becomes _2d_shapes and the header guard _2D_SHAPES_LIBRARY_H.
    val dir = Files.createDirectory(root.resolve("2d-shapes"))
    generate(dir, MesonProjectGeneratorLanguage.C, MesonProjectGeneratorType.LIBRARY)

    val mesonBuild = dir.resolve("meson.build").readText()
    assertTrue(mesonBuild.contains("project('2d-shapes', 'c',"), mesonBuild)
    assertTrue(mesonBuild.contains("'c_std=c99'"), mesonBuild)
    assertTrue(mesonBuild.contains("lib = library('_2d_shapes', 'library.c', install : true, c_args : lib_args)"), mesonBuild)
    assertTrue(dir.resolve("library.h").readText().startsWith("#ifndef _2D_SHAPES_LIBRARY_H"))
    assertTrue(dir.resolve("library.c").readText().contains("#include \"library.h\""))
  }

  @Test
  fun executableProjectConfiguresWithMeson(@TempDir root: Path) {
    val dir = Files.createDirectory(root.resolve("hello"))
    generate(dir, MesonProjectGeneratorLanguage.CPP, MesonProjectGeneratorType.EXECUTABLE)
    // An executable project yields exactly meson.build and main.cpp, with no header.
    assertEquals(setOf("meson.build", "main.cpp"), dir.toFile().list()!!.toSet())

    // Looks for an executable file named meson in each PATH entry; if none is found, the
    // assumption below marks the test as skipped rather than failed.
    val meson = System.getenv("PATH").split(File.pathSeparator).map { File(it, "meson") }.firstOrNull { it.canExecute() }
    assumeTrue(meson != null, "meson is not installed")
    // Error output is merged into stdout, so the assertion message shows everything meson printed.
    val process = ProcessBuilder(meson!!.path, "setup", "build").directory(dir.toFile()).redirectErrorStream(true).start()
    // The whole stream is read before waitFor, so the child cannot block on a full output pipe.
    val output = process.inputStream.readAllBytes().decodeToString()
    // waitFor returns false if meson is still running after 120 seconds.
    assertTrue(process.waitFor(120, TimeUnit.SECONDS))
    assertEquals(0, process.exitValue(), output)
  }
}
