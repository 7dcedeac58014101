/*
 * Asks the user to pick the expression option, uses restoreByUi to return to the task held in
 * extractTaskId, and completes once the document differs from the snapshot that
 * RememberTextBeforeExtract took.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import kotlin.jvm.internal.Ref
import training.dsl.TaskContext

class ExtractVariableTask(private val extractTaskId: Ref.ObjectRef<TaskContext.TaskId>,
                          private val beforeExtract: Ref.ObjectRef<String>) : (TaskContext) -> Unit {
    override fun invoke(task: TaskContext) {
      task.text(CLionLessonsBundle.message("clion.extract.variable.expression.option"))
      task.restoreByUi(extractTaskId.element
                       ?: throw UninitializedPropertyAccessException("lateinit property extractTaskId has not been initialized"))
      task.stateCheck {
        // The whole document is compared, so any change to the text passes this check.
        editor.document.text != beforeExtract.element
      }
    }
  }
