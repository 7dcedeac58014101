/*
 * Builds the extract-variable action task: it stores the task's id in a shared reference, sets the
 * caret, restores the task if the editor is modified or the caret moves, and returns the prompt
 * naming the given action.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import kotlin.jvm.internal.Ref
import training.dsl.LessonUtil
import training.dsl.TaskContext

internal class ExtractVariableStep(private val extractTaskId: Ref.ObjectRef<TaskContext.TaskId>) : (TaskContext, String) -> String {
  override fun invoke(actionTask: TaskContext, it: String): String {
    // Shared with a later task, which restores back to this one through this id.
    extractTaskId.element = actionTask.taskId
    actionTask.caret(17, 9)
    with(LessonUtil) { actionTask.restoreIfModifiedOrMoved() }
    actionTask.text(CLionLessonsBundle.message("clion.extract.variable.intro"))
    return CLionLessonsBundle.message("clion.extract.variable", actionTask.action(it))
  }
}
