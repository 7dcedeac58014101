package com.jetbrains.cidr.cpp.cmake.actions.generate

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.psi.PsiFile

/**
 * The dialog in which the user chooses the source files of a CMake target to generate.
 */
abstract class TargetDialog(project: Project) : DialogWrapper(project) {
  /** The chosen source files; empty until the user chooses. */
  abstract val selectedSources: List<PsiFile>
}
