/*
 * Accepts a list item when its string form contains "Clang"; the runtime context is not read.
 */
package com.intellij.clion.featuresTrainer.lesson.onboarding

import training.dsl.TaskRuntimeContext
import training.util.isToStringContains

internal object ContextActions1Inner : (TaskRuntimeContext, Any) -> Boolean {
  override fun invoke(context: TaskRuntimeContext, item: Any): Boolean =
    item.isToStringContains("Clang")
}
