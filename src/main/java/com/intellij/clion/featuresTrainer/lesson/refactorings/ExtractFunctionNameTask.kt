/*
 * Builds the text for the ExtractMethod action task and, as a side effect, overwrites the shared
 * extractTaskId holder with this task's id.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import kotlin.jvm.internal.Ref
import training.dsl.TaskContext

class ExtractFunctionNameTask(
    private val extractTaskId: Ref.ObjectRef<TaskContext.TaskId>) : (TaskContext, String) -> String {
    override fun invoke(task: TaskContext, actionId: String): String {
      extractTaskId.element = task.taskId
      return CLionLessonsBundle.message("clion.extract.function", task.action(actionId))
    }
  }
