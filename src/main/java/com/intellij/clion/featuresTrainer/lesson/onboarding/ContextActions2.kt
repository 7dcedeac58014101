/*
 * Calling ContextActions2 with a clang-tidy message returns a new task body that captures that
 * message. The body shows the message emphasized, checks state with ContextActions2Inner and
 * restores through the UI after the default delay.
 */
package com.intellij.clion.featuresTrainer.lesson.onboarding

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import training.dsl.TaskContext
import training.dsl.defaultRestoreDelay

internal object ContextActions2 {
  operator fun invoke(clangTidyMessage: String) = object : (TaskContext) -> Unit {
    override fun invoke(task: TaskContext) {
      task.text(CLionLessonsBundle.message("clion.onboarding.select.fix", task.strong(clangTidyMessage)))
      task.stateCheck(ContextActions2Inner)
      task.restoreByUi(delayMillis = defaultRestoreDelay)
    }
  }
}
