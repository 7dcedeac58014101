/*
 * Builds a lesson step that asks the user to click the inline button and passes once the previous
 * step's component is no longer showing; its test clicks the labelled button.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import training.dsl.TaskContext

class ClickInlineButtonTask(private val inlineButtonText: String) : (TaskContext) -> Unit {
  override fun invoke(task: TaskContext) = with(task) {
    text(CLionLessonsBundle.message("clion.extract.function.click.inline"))
    stateCheck {
      previous.ui?.isShowing != true
    }
    test(waitEditorToBeReady = false) {
      ideFrame {
        button(inlineButtonText).click()
      }
    }
  }
}
