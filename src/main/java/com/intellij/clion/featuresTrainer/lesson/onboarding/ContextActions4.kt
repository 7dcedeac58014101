/*
 * Task body telling the learner to press Enter to apply the intention. ContextActions4Inner checks
 * the result, and a UI-based restore runs after the default delay.
 */
package com.intellij.clion.featuresTrainer.lesson.onboarding

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import training.dsl.LessonUtil
import training.dsl.TaskContext
import training.dsl.defaultRestoreDelay

internal object ContextActions4 : (TaskContext) -> Unit {
  override fun invoke(task: TaskContext) {
    task.text(CLionLessonsBundle.message("clion.onboarding.apply.intention", LessonUtil.rawEnter()))
    task.stateCheck(ContextActions4Inner)
    task.restoreByUi(delayMillis = defaultRestoreDelay)
  }
}
