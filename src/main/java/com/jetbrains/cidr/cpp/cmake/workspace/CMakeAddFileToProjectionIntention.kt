/*
 * Adapts the CMake add-file-to-project action into an editor intention: invoking it passes the
 * file's virtual file to that action's perform method.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.actions.CMakeAddFileToProjectAction

// Intention that adds the current file to the CMake project

class CMakeAddFileToProjectionIntention : UserDataHolderBase(), IntentionAction {
  init {
    // Hides the options submenu for this intention.
    putUserData(IntentionManager.SHOW_INTENTION_OPTIONS_KEY, false)
  }

  /**
   * Invoke runs outside a write action, so the action it calls starts without write access.
   */
  override fun startInWriteAction(): Boolean = false

  override fun getText(): String = CLionCMakeBundle.message("action.CMake.AddFileToProjectAction.text")

  override fun getFamilyName(): String = CLionCMakeBundle.message("add.to.project.intention.family")

  override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
    // Files without a virtual file, such as in-memory ones, never get this intention.
    return file?.virtualFile != null
  }

  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
    val action = CMakeAddFileToProjectAction()
    // A null file or virtual file ends the call with no effect.
    val virtualFile = file?.virtualFile ?: return
    action.perform(
      project,
      listOf(virtualFile))
  }
}
