package com.jetbrains.cidr.radler.featuresTrainer

import training.dsl.TaskTestContext

/**
 * The UI test of the name step: types the new constant's name and goes on with the action.
 */
internal class RadExtractLessonNameCheck(private val newConstantName: String, private val actionId: String) : (TaskTestContext) -> Unit {
  override fun invoke(test: TaskTestContext) {
    test.type(newConstantName)
    test.actions(actionId)
  }
}
