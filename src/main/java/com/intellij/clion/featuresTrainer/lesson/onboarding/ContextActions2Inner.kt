/*
 * Passes as soon as the editor text differs from the previous task's sample text, so any edit
 * counts.
 */
package com.intellij.clion.featuresTrainer.lesson.onboarding

import training.dsl.TaskRuntimeContext

internal object ContextActions2Inner : (TaskRuntimeContext) -> Boolean {
  override fun invoke(context: TaskRuntimeContext): Boolean {
    return context.previous.sample.text != context.editor.document.text
  }
}
