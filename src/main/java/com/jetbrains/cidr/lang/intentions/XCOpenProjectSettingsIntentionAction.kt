/*
 * Intention action that opens the project settings view for the build configuration it was created
 * with, passing that configuration's file and target so the view can show that context.
 */
package com.jetbrains.cidr.lang.intentions

import com.intellij.codeInsight.intention.AbstractIntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.projectSettings.XCShowProjectSettingsAction
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration
import org.jetbrains.annotations.Nls

class XCOpenProjectSettingsIntentionAction(private val config: XCBuildConfiguration) : AbstractIntentionAction() {
  override fun getText(): @Nls String = AppCodeBundle.message("intentions.open.project.settings")

  override fun invoke(project: Project, editor: Editor, file: PsiFile) {
    XCShowProjectSettingsAction.showSettings(project, config.file, config.target)
  }

}
