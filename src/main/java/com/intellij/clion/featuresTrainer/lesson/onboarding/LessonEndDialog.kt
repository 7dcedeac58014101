/*
 * Shows a three-way dialog at the end of the onboarding tour. It routes the answer to either
 * leaving the project for the welcome screen or resetting the modules view. Both follow-ups are
 * queued with invokeLater rather than run inline.
 */
package com.intellij.clion.featuresTrainer.lesson.onboarding

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.ui.Messages
import org.jetbrains.concurrency.Promise
import training.FeaturesTrainerIcons
import training.dsl.LessonUtil

internal class LessonEndDialog(private val myProject: Project,
                               private val lesson: CLionOnboardingTourLesson,
                               private val dataContextPromise: Promise<DataContext>) : () -> Unit {
  override fun invoke() {
    // The show call blocks and returns Messages.YES for exit, Messages.NO for the modules choice,
    // or another value when cancelled or dismissed.
    val choice = MessageDialogBuilder.yesNoCancel(CLionLessonsBundle.message("clion.onboarding.finish.title"),
                                                  CLionLessonsBundle.message("clion.onboarding.finish.text", LessonUtil.returnToWelcomeScreenRemark()))
      .yesText(CLionLessonsBundle.message("clion.onboarding.finish.exit"))
      .noText(CLionLessonsBundle.message("clion.onboarding.finish.modules"))
      .icon(FeaturesTrainerIcons.PluginIcon)
      .show(myProject)

    // Deferral keeps the closing work out of the dialog's own call stack.
    if (choice == Messages.YES) {
      invokeLater(runnable = ExitToWelcomeAction(dataContextPromise))
    }
    else if (choice == Messages.NO) {
      invokeLater(runnable = ResetModulesViewAction)
    }

    // Feedback is asked for on the modules choice and on cancel, but not on exit, since the
    // project is being closed.
    if (choice != Messages.YES) {
      LessonUtil.showFeedbackNotification(lesson, myProject)
    }
  }
}
