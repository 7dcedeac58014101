/*
 * Task body that explains a warning and names the action whose id arrives as the string argument.
 * It highlights the popup item containing Clang, and restores the sample if the text is edited or
 * the caret moves.
 */
package com.intellij.clion.featuresTrainer.lesson.onboarding

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import training.dsl.LessonUtil
import training.dsl.TaskContext

internal object ContextActions1 : (TaskContext, String) -> Unit {
  override fun invoke(task: TaskContext, it: String) {
    task.text(CLionLessonsBundle.message("clion.onboarding.invoke.intention.for.warning.1"))
    task.text(CLionLessonsBundle.message("clion.onboarding.invoke.intention.for.warning.2", task.action(it)))
    task.triggerAndBorderHighlight().listItem(ContextActions1Inner)
    LessonUtil.restoreIfModifiedOrMoved(task)
  }
}
