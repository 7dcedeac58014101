/*
 * Task body asking the learner to invoke the action named by the string argument on code that
 * involves std::vector and find_average. It then highlights the Clang list item and restores the
 * sample if the text is edited or the caret moves.
 */
package com.intellij.clion.featuresTrainer.lesson.onboarding

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import training.dsl.LessonUtil
import training.dsl.TaskContext

internal object ContextActions3 : (TaskContext, String) -> Unit {
  override fun invoke(task: TaskContext, it: String) {
    task.text(CLionLessonsBundle.message("clion.onboarding.invoke.intention.for.code", task.code("std::vector"), task.code("find_average"), task.action(it)))
    task.triggerAndBorderHighlight().listItem(ContextActions3Inner)
    LessonUtil.restoreIfModifiedOrMoved(task)
  }
}
