/*
 * Task body that shows the bundled message about changing UI settings, then a proceed link the
 * learner uses to continue.
 */
package com.intellij.clion.featuresTrainer.lesson.onboarding

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import training.dsl.TaskContext
import training.dsl.proceedLink

internal object CheckUiSettings3 : (TaskContext) -> Unit {
  override fun invoke(task: TaskContext) {
    task.text(CLionLessonsBundle.message("clion.onboarding.change.ui.settings"))
    task.proceedLink()
  }
}
