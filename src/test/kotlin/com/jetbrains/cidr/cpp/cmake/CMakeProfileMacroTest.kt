/*
 * Links a minimal CMake project to the workspace and checks that CMakeReloadStartedListener heard
 * the reload. It then expands the project-directory macros against a data context that carries the
 * single profile's environment. Without that environment in the context, the directory macro
 * expands to an empty string.
 */
package com.jetbrains.cidr.cpp.cmake

import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.io.FileUtilRt
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeReloadStartedListener
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class CMakeProfileMacroTest {
  @Test
  fun projectDirMacrosExpandToTheLinkedProjectOnlyWithAProfileEnvironment(@TempDir dir: Path) {
    // project(demo NONE) enables no languages, so the configure step needs no compiler.
    Files.writeString(dir.resolve("CMakeLists.txt"), "cmake_minimum_required(VERSION 3.10)\nproject(demo NONE)\n")
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val workspace = CMakeWorkspace.getInstance(project).also { it.linkCMakeProject(dir.toFile()) }
    assertTrue(CMakeReloadStartedListener.reloaded(project), "the registered listener heard the reload start")

    // The workspace is expected to have exactly one profile, and that profile must have an
    // environment.
    val environment = workspace.profileInfos.single().environment!!
    val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(CPPEnvironment.KEY, environment).build()
    // Expected values use forward slashes, so the comparison holds on every platform.
    val path = FileUtilRt.toSystemIndependentName(workspace.projectPath.toString())
    assertEquals(path, CMakeProjectDirMacro().expand(context))
    // The parent macro appends /.. to the project path as written rather than resolving it.
    assertEquals("$path/..", CMakeProjectParentDirMacro().expand(context))
    // A context with only the project lacks CPPEnvironment.KEY.
    assertEquals("", CMakeProjectDirMacro().expand(SimpleDataContext.getProjectContext(project)))
  }
}
