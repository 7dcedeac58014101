/*
 * Builds the extract-constant step, storing this task's id in the shared reference so other steps
 * can point back to it, and returns the prompt text with the given action id inserted.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import kotlin.jvm.internal.Ref
import training.dsl.LessonUtil.restoreIfModifiedOrMoved
import training.dsl.TaskContext

internal class ExtractConstantTask(private val extractTaskId: Ref.ObjectRef<TaskContext.TaskId>) : (TaskContext, String) -> String {
  override fun invoke(actionTask: TaskContext, it: String): String = with(actionTask) {
    extractTaskId.element = actionTask.taskId
    restoreIfModifiedOrMoved()
    text(CLionLessonsBundle.message("clion.extract.constant.intro"))
    CLionLessonsBundle.message("clion.extract.constant", action(it))
  }
}
