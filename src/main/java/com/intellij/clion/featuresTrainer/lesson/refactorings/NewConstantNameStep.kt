/*
 * Prompts the learner to type the new constant name and press Enter, and completes the task when
 * the given action fires.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import training.dsl.LessonUtil
import training.dsl.TaskContext

internal class NewConstantNameStep(private val newConstantName: String) : (TaskContext, String) -> Unit {
  override fun invoke(task: TaskContext, it: String) {
    task.triggers(it)
    task.text(CLionLessonsBundle.message("clion.extract.new.constant.name",
                                    task.code(newConstantName),
                                    LessonUtil.rawEnter()))
    // The test types the name and then runs the same action the task triggers on.
    task.test(waitEditorToBeReady = false) {
      type(newConstantName)
      actions(it)
    }
  }
}
