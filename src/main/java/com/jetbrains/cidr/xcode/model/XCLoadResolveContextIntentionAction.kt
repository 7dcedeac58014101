/*
 * Intention actions that edit the project's unloaded resolve context settings: each reads the
 * current state, copies it with one field changed, and passes the copy to updateState, so the
 * other fields carry over unchanged. getText supplies the action's label from the bundle.
 */
package com.jetbrains.cidr.xcode.model

import com.intellij.codeInsight.intention.AbstractIntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.xcode.settings.XCUnloadedResolveContextsSettings

abstract class XCLoadResolveContextIntentionAction : AbstractIntentionAction() {

  /**
   * Replaces only the sdks field of the stored state with the chosen value.
   */
  class LoadSdk(private val loadSdks : XCUnloadedResolveContextsSettings.Sdk) : XCLoadResolveContextIntentionAction() {
    override fun getText(): String {
      // The chosen Sdk value fills the message's first placeholder.
      return AppCodeBundle.message("intentions.index.0.sdks", loadSdks)
    }

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
      XCUnloadedResolveContextsSettings.getInstance(project).let {
        // The copy is taken from the state as it is when the action is invoked, not when the
        // action was created.
        it.updateState(it.state.copy(loadedSdks = loadSdks))
      }
    }
  }

  /**
   * Sets allArch to false in the stored state, keeping the other fields.
   */
  object LoadAllArch : XCLoadResolveContextIntentionAction() {
    override fun getText(): String {
      return AppCodeBundle.message("index.all.architectures")
    }

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
      XCUnloadedResolveContextsSettings.getInstance(project).let {
        // The field changed here is restrictArchs, turned off; loadedSdks and any other fields
        // keep their current values.
        it.updateState(it.state.copy(restrictArchs = false))
      }
    }
  }
}
