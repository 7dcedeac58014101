/*
 * Builds the naming step of the extract lesson. The step completes when the given action fires,
 * and it prompts the learner to type newConstantName and press Enter. RadExtractLessonNameCheck is
 * registered as the test, built from the name and the action ID.
 */
package com.jetbrains.cidr.radler.featuresTrainer

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import training.dsl.LessonUtil
import training.dsl.TaskContext

internal class RadExtractLessonNameInput(
  private val newConstantName: String,
) : Function2<TaskContext, String, Unit> {

  override fun invoke(taskContext: TaskContext, actionId: String) {
    taskContext.trigger(actionId)
    taskContext.text(CLionLessonsBundle.message("clion.extract.new.constant.name",
                                                taskContext.code(newConstantName), LessonUtil.rawEnter()))
    taskContext.test(false, RadExtractLessonNameCheck(newConstantName, actionId))
  }
}
