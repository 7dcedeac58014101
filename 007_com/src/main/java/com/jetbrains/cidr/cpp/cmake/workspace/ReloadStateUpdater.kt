/*
 * Invoked with no arguments, this fills two caller-owned refs: one with all generation directories
 * of the new state and one with the workspace's project cache model file.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.Ref
import com.jetbrains.cidr.lang.workspace.OCWorkspace

import java.io.File

private class ReloadStateUpdater(private val toRefresh: Ref<List<File>>,
                                 private val newStateAndWorkspaceModel: Pair<CMakeWorkspace.State, OCWorkspace.ModifiableModel>,
                                 private val modelFile: Ref<File>,
                                 private val workspace: CMakeWorkspace) : () -> Unit {
  override fun invoke() {
    // Each call overwrites the previous value in the ref, so the last invocation wins.
    toRefresh.set(newStateAndWorkspaceModel.first.allGenerationDirs)
    modelFile.set(workspace.projectCacheModelFile)
  }
}
