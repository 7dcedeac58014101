/*
 * Shows the inline intro text, then returns the prompt naming the function to inline, formatted as
 * code, along with the given action id.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import training.dsl.TaskContext

internal class InlineFunctionTask(private val newFunctionName: String) : (TaskContext, String) -> String {
  override fun invoke(actionTask: TaskContext, it: String): String = with(actionTask) {
    text(CLionLessonsBundle.message("clion.extract.inline.intro"))
    CLionLessonsBundle.message("clion.extract.inline", code(newFunctionName), action(it))
  }
}
