/*
 * Makes the task trigger on the popup list item whose string form contains ALL, and
 * border-highlights it.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import training.dsl.TaskContext
import training.util.isToStringContains

internal object SelectAllListItemTask : (TaskContext) -> Unit {
  override fun invoke(task: TaskContext) {
    task.triggerAndBorderHighlight().listItem { item ->
      item.isToStringContains("ALL")
    }
  }
}
