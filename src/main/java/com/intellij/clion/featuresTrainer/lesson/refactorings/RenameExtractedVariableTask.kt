/*
 * Handles renaming the extracted variable. The task finishes when the given action fires, with
 * NextTemplateVariable passed by the lesson, and restores to the task held in the shared id
 * holder.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import kotlin.jvm.internal.Ref
import training.dsl.LessonUtil
import training.dsl.TaskContext

class RenameExtractedVariableTask(private val extractTaskId: Ref.ObjectRef<TaskContext.TaskId>,
                                  private val newVariableName: String) : (TaskContext, String) -> Unit {
    override fun invoke(task: TaskContext, actionId: String) {
      task.triggers(actionId)
      // Throws if the holder is still null, so the IntroduceVariable task must set it first.
      task.restoreByUi(extractTaskId.element
                       ?: throw UninitializedPropertyAccessException("lateinit property extractTaskId has not been initialized"))
      task.text(CLionLessonsBundle.message("clion.extract.new.variable.name", task.code(newVariableName), LessonUtil.rawEnter()))
      task.test {
        // The test types the new name, then fires the action to accept it.
        type(newVariableName)
        actions(actionId)
      }
    }
  }
