package com.intellij.clion.featuresTrainer.lesson.refactorings

import training.dsl.TaskTestContext

internal class ExtractVariableTestStep(private val extractVariableExpression: String) : (TaskTestContext) -> Unit {
  override fun invoke(test: TaskTestContext) {
    // Clicks the list entry matching the expression, waiting for the popup to finish focusing its
    // top item first.
    test.ideFrame {
      /* The popup focuses its top item by itself, which can interfere with the test's events.
         Sleep briefly to let the UI get ready before clicking. */
      Thread.sleep(500)
      jListContains(extractVariableExpression)
        .item(extractVariableExpression)
        .click()
    }
  }
}
