package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.UIUtil
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

/**
 * Shows the error or warning of the last go-to-address, with an optional hint: a fix that a click on the label or the
 * input's intention menu runs.
 */
class StatusLabel : JBLabel() {
  private var hint: Pair<String, Runnable>? = null

  init {
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        hint?.second?.run()
      }
    })
  }

  fun error(text: String, hint: Pair<String, Runnable>? = null) = show(text, JBColor.RED, hint)

  fun warning(text: String) = show(text, UIUtil.getContextHelpForeground(), null)

  fun clear() = show("", null, null)

  private fun show(text: String, color: java.awt.Color?, hint: Pair<String, Runnable>?) {
    this.hint = hint
    this.text = if (hint == null) text else "$text ${hint.first}"
    foreground = color
    toolTipText = hint?.first
  }

  /**
   * The hint as an intention action, null when the shown status has no hint.
   */
  fun getIntentionAction(): IntentionAction? {
    val (text, runnable) = hint ?: return null
    return object : IntentionAction {
      override fun getText(): String = text
      override fun getFamilyName(): String = text
      override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean = true
      override fun invoke(project: Project, editor: Editor?, file: PsiFile?) = runnable.run()
      override fun startInWriteAction(): Boolean = false
    }
  }
}
