/*
 * Task body that asks the learner to type a division, showing the snippet formatted as code, then
 * offers a proceed link to continue.
 */
package com.intellij.clion.featuresTrainer.lesson.onboarding

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import training.dsl.TaskContext
import training.dsl.proceedLink

internal object CompletionSteps2 : (TaskContext) -> Unit {
  override fun invoke(task: TaskContext) {
    task.text(CLionLessonsBundle.message("clion.onboarding.type.division", task.code(" / double(values)")))
    task.proceedLink()
  }
}
