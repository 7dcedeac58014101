/*
 * Accepts a list item when its string form contains "size", as a size() completion entry would;
 * the runtime context is not read.
 */
package com.intellij.clion.featuresTrainer.lesson.onboarding

import training.dsl.TaskRuntimeContext
import training.util.isToStringContains

internal object CompletionSteps3Inner : (TaskRuntimeContext, Any) -> Boolean {
  override fun invoke(it: TaskRuntimeContext, item: Any): Boolean =
    item.isToStringContains("size")
}
