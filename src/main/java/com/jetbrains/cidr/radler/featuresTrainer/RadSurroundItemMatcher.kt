/*
 * Checks whether a popup list item belongs to the surround lesson by testing if the item's string
 * form contains the lesson's surround item name.
 */
package com.jetbrains.cidr.radler.featuresTrainer

import training.dsl.TaskRuntimeContext
import training.util.isToStringContains

internal class RadSurroundItemMatcher(private val lesson: RadSurroundWithLesson) : (TaskRuntimeContext, Any) -> Boolean {
  override fun invoke(context: TaskRuntimeContext, item: Any): Boolean {
    return isToStringContains(item, lesson.surroundItemName)
  }
}
