/*
 * Callback for a resolved DataContext that schedules the project close with invokeLater instead of
 * running it inside the callback.
 */
package com.intellij.clion.featuresTrainer.lesson.onboarding

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.invokeLater

internal class CloseProjectContextHandler(private val closeAction: AnAction) : (DataContext) -> Unit {
  override fun invoke(context: DataContext) {
    // Deferral means the close action runs after the promise callback has returned.
    invokeLater(runnable = CloseProjectInvoker(closeAction, context))
  }
}
