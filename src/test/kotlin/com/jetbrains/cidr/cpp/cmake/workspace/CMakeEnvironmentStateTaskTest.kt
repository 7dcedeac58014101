/*
 * Links a real project so that CMake runs, then passes the only profile's environment and the
 * recorded state to checkProfile twice. With the state unchanged, the result must be OK. With a
 * path added under the temporary directory that never exists, the result must be CompilerNotFound
 * naming that path.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.cmake.model.CMakeEnvironmentState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** A reload records the compilers CMake found; the check passes while they exist and names the one that is gone. */
class CMakeEnvironmentStateTaskTest {
  @Test
  fun theCheckFindsACompilerThatNoLongerExists(@TempDir dir: Path) {
    // Declaring CXX makes CMake look for a C++ compiler, so the recorded compiler list cannot be
    // empty.
    Files.writeString(dir.resolve("CMakeLists.txt"), "cmake_minimum_required(VERSION 3.10)\nproject(demo CXX)\n")
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val workspace = CMakeWorkspace.getInstance(project).also { it.linkCMakeProject(dir.toFile()) }

    val state = workspace.model!!.configurationData.single().environmentState!!
    assertTrue(state.compilers.isNotEmpty())
    val environment = workspace.profileInfos.single().environment!!
    val task = CMakeEnvironmentStateTask(project, workspace)
    assertEquals(CMakeEnvironmentStateTask.OK, task.checkProfile(environment, state))

    val gone = dir.resolve("gone/c++").toString()
    // Keeps the first real compiler and appends a path that was never created; only the missing
    // path is reported.
    val moved = CMakeEnvironmentState.Builder().withCompiler(state.compilers.first()).withCompiler(gone).build()
    assertEquals(CMakeEnvironmentStateTask.CompilerNotFound(gone), task.checkProfile(environment, moved))
  }
}
