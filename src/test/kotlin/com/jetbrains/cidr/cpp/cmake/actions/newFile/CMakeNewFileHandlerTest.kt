/*
 * Generates a real two-target model, with an executable at the root and a static library in tool/,
 * installs it as the workspace's targets, and then drives the new-file handler. It checks which
 * targets the handler offers and how it ranks them for a new file in tool/. It also checks that
 * adding the file rewrites each target's source command in that target's own CMakeLists.txt.
 */
package com.jetbrains.cidr.cpp.cmake.actions.newFile

import com.intellij.idea.startApplication
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.system.OS
import com.jetbrains.cidr.cpp.cmake.model.CMakeGenerator
import com.jetbrains.cidr.cpp.cmake.model.CMakeListener
import com.jetbrains.cidr.cpp.cmake.model.CMakeMessage
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class CMakeNewFileHandlerTest {
  @Test
  fun addsANewFileToTheCommandOfTheNearestTarget(@TempDir dir: Path) {
    startApplication(emptyList())
    val projectDir = Files.createDirectories(dir.resolve("hello").resolve("tool")).parent
    val lists = projectDir.resolve("CMakeLists.txt")
    Files.writeString(lists, "cmake_minimum_required(VERSION 3.10)\nproject(Hello C)\nadd_executable(hello main.c)\nadd_subdirectory(tool)\n")
    Files.writeString(projectDir.resolve("main.c"), "int main(void) { return 0; }\n")
    // The library command spans two lines, so the later assertion shows the new file appended to
    // the last source line.
    Files.writeString(projectDir.resolve("tool/CMakeLists.txt"), "add_library(tool STATIC\n  tool.c)\n")
    Files.writeString(projectDir.resolve("tool/tool.c"), "int tool(void) { return 1; }\n")
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(projectDir)
    // The listener drops every message; only the generated targets matter in this test.
    val messages = object : CMakeListener {
      override fun message(message: CMakeMessage) {}
    }
    val parameters = listOf(CMakeGenerator.Parameters(1, "Debug", "Debug", dir.resolve("build").toFile(), listOf(), true, emptyMap(),
                                                      messages, CPPEnvironment(CPPToolchains.Toolchain(OS.CURRENT))))
    CMakeWorkspace.getInstance(project).modelTargets =
      CMakeGenerator(project, projectDir.toFile(), parameters, null, Charsets.UTF_8).generate(null, EmptyProgressIndicator()).targets

    val handler = CMakeNewFileHandler(project)
    assertEquals(setOf("hello", "tool"), handler.targets.map { it.toString() }.toSet())
    val extra = Files.writeString(projectDir.resolve("tool/extra.c"), "")
    // the library in the file's directory comes before the executable one directory up
    val best = handler.bestTargets(null, extra.toString())
    assertEquals(listOf("tool", "hello"), best.map { it.toString() })

    // The file is added to both ranked targets; refreshAndFindFileByIoFile first makes the
    // just-written file visible to the virtual file system.
    handler.handleNewTargetFiles(best, listOf(LocalFileSystem.getInstance().refreshAndFindFileByIoFile(extra.toFile())!!))
    assertEquals("add_library(tool STATIC\n  tool.c extra.c)\n", Files.readString(projectDir.resolve("tool/CMakeLists.txt")))
    // In the root CMakeLists.txt the new file is written relative to that directory, as
    // tool/extra.c.
    assertTrue(Files.readString(lists).contains("add_executable(hello main.c tool/extra.c)"))
  }
}
