/*
 * Adds the closing text of an extract-function task: a completion message that shows the new
 * function name as code, followed by a conclusion message.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import training.dsl.TaskContext

internal class ExtractFunctionDoneStep(private val newFunctionName: String) : (TaskContext) -> Unit {
  override fun invoke(task: TaskContext) {
    task.text(CLionLessonsBundle.message("clion.extract.inline.done", task.code(newFunctionName)))
    task.text(CLionLessonsBundle.message("clion.extract.function.conclusion"))
  }
}
