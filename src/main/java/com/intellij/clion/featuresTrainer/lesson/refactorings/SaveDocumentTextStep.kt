/*
 * Snapshots the editor's full text into a shared reference, so a later state check can detect that
 * the document changed.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import kotlin.jvm.internal.Ref
import training.dsl.TaskRuntimeContext

internal class SaveDocumentTextStep(private val beforeExtract: Ref.ObjectRef<String>) : (TaskRuntimeContext) -> Unit {
  override fun invoke(prepareRuntimeTask: TaskRuntimeContext) {
    beforeExtract.element = prepareRuntimeTask.editor.document.text
  }
}
