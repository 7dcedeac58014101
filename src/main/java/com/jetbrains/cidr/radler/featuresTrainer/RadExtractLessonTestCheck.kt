package com.jetbrains.cidr.radler.featuresTrainer

import training.dsl.TaskTestContext

/**
 * The UI test of the extract step: calls the extract action.
 */
internal class RadExtractLessonTestCheck(private val actionId: String) {
  fun invoke(test: TaskTestContext) {
    test.actions(actionId)
  }
}
