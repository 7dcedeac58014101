/*
 * Offers the intention that adds a file to the CMake project, but only when the project's CMake
 * workspace is initialized and the file is not excluded by the project file index; otherwise it
 * offers no actions.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.daemon.OCAddToProjectFixProvider

// AddFileToProjectAction is triggered based on correspondent intention

class CMakeAddFileToProjectFixProvider:OCAddToProjectFixProvider {
  override fun getActions(file: PsiFile): List<IntentionAction> {
    val project = file.project
    // Until the workspace is initialized there is nothing to add the file to.
    if (!CMakeWorkspace.getInstance(project).isInitialized) return emptyList()
    val projectFileIndex = ProjectFileIndex.getInstance(project)
    val virtualFile = file.virtualFile
    if (projectFileIndex.isExcluded(virtualFile)) return emptyList()

    return listOf<IntentionAction>(CMakeAddFileToProjectionIntention())
  }

}
