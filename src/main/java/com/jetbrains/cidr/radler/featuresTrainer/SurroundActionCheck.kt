package com.jetbrains.cidr.radler.featuresTrainer

import training.dsl.TaskTestContext

/**
 * The UI test of the Surround With step: calls the action on the selection.
 */
internal class SurroundActionCheck(private val actionId: String) : (TaskTestContext) -> Unit {
  override fun invoke(test: TaskTestContext) {
    test.actions(actionId)
  }
}
