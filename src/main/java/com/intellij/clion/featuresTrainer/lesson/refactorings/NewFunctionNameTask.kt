/*
 * Builds a step that asks the user to give the extracted function the specified name, and
 * NewFunctionNameStateCheck decides when that step is done; the test types the name over the
 * current one using keyboard shortcuts.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import training.dsl.TaskContext

internal class NewFunctionNameTask(private val newFunctionName: String) : (TaskContext) -> Unit {
  override fun invoke(task: TaskContext) = with(task) {
    text(CLionLessonsBundle.message("clion.extract.function.new.function.name", code(newFunctionName)))
    stateCheck(NewFunctionNameStateCheck(newFunctionName))
    test {
      // select the current name and replace it with the new one
      invokeActionViaShortcut("SHIFT TAB")
      invokeActionViaShortcut("CTRL A")
      type(newFunctionName)
    }
  }
}
