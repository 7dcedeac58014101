/*
 * Stops the current lesson and then closes the project once the data context promise resolves.
 */
package com.intellij.clion.featuresTrainer.lesson.onboarding

import com.intellij.openapi.actionSystem.DataContext
import org.jetbrains.concurrency.Promise
import training.learn.lesson.LessonManager
import training.util.getActionById

internal class ExitToWelcomeAction(private val dataContextPromise: Promise<DataContext>) : () -> Unit {
  override fun invoke() {
    LessonManager.getInstance().stopLesson()
    val closeAction = getActionById("CloseProject")
    // The lesson is already stopped here; the close runs only if the promise succeeds.
    dataContextPromise.onSuccess(CloseProjectContextHandler(closeAction))
  }
}
