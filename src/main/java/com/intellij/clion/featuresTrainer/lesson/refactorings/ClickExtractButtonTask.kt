/*
 * Builds a lesson step that asks the user to click the extract button, shown in a balloon above
 * the target, and its test clicks the button with the given label.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.openapi.ui.popup.Balloon
import training.dsl.LearningBalloonConfig
import training.dsl.TaskContext

class ClickExtractButtonTask(private val extractButtonText: String) : (TaskContext) -> Unit {
  override fun invoke(task: TaskContext) = with(task) {
    text(CLionLessonsBundle.message("clion.extract.function.click.extract"), LearningBalloonConfig(Balloon.Position.above, 300, true))
    // The step passes when the previous step's component is hidden or missing, because a null ui
    // also fails the true check.
    stateCheck {
      previous.ui?.isShowing != true
    }
    test(waitEditorToBeReady = false) {
      ideFrame {
        button(extractButtonText).click()
      }
    }
  }
}
