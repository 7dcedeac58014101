/*
 * All three conditions must hold: the text changed from the previous sample, it now contains
 * const, and "<double> values" no longer appears anywhere.
 */
package com.intellij.clion.featuresTrainer.lesson.onboarding

import training.dsl.TaskRuntimeContext

internal object ContextActions4Inner : (TaskRuntimeContext) -> Boolean {
  override fun invoke(context: TaskRuntimeContext): Boolean {
    val document = context.editor.document
    val text = document.text
    return context.previous.sample.text != text && text.contains("const") && !text.contains("<double> values")
  }
}
