// Stand-in for the host platform's InlayProviderDisablingAction: the inlay menu entry that turns a provider off for a language.
package com.intellij.codeInsight.hints

import com.intellij.lang.Language
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

class InlayProviderDisablingAction(name: String, val language: Language, val project: Project, val key: SettingsKey<*>) : AnAction("Disable '$name' hints") {
  override fun actionPerformed(e: AnActionEvent) {}
}
