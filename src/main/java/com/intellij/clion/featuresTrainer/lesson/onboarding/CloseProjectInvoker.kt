/*
 * Runs the given close action against a captured DataContext, building its event from that
 * context.
 */
package com.intellij.clion.featuresTrainer.lesson.onboarding

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.ActionUtil

internal class CloseProjectInvoker(private val closeAction: AnAction, private val context: DataContext) : () -> Unit {
  override fun invoke() {
    // The event has no input event, and its place is "LearnToolwindow"; the context passed to the
    // handler supplies the data the action reads.
    ActionUtil.performActionDumbAwareWithCallbacks(
      closeAction,
      AnActionEvent.createFromAnAction(closeAction, null, "LearnToolwindow", context))
  }
}
