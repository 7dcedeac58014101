/*
 * Makes the task trigger on the popup list item whose string form contains the given expression,
 * and border-highlights that item.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import training.dsl.TaskContext
import training.util.isToStringContains

internal class ExtractVariableListItemStep(private val extractVariableExpression: String) : (TaskContext) -> Unit {
  override fun invoke(task: TaskContext) {
    task.triggerAndBorderHighlight().listItem { item ->
      item.isToStringContains(extractVariableExpression)
    }
  }
}
