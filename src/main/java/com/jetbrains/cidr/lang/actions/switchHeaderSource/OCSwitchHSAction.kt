package com.jetbrains.cidr.lang.actions.switchHeaderSource

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys

/**
 * Switch Header/Source: searches the counterparts of the header or source file at hand and shows them in a popup,
 * or opens the only one.
 */
class OCSwitchHSAction : AnAction() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE)
    e.presentation.isEnabledAndVisible = e.project != null && file != null && (file.isHeaderFile() || file.isSourceFile())
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    val handler = OCSwitchHSHandlerImpl(file, project)
    handler.invoke(OCSwitchHSPopup(project, handler, e.dataContext))
  }
}
