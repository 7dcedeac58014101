/*
 * A runtime preparation step that copies the editor's whole document text into the shared
 * beforeExtract holder, replacing any earlier snapshot.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import kotlin.jvm.internal.Ref
import training.dsl.TaskRuntimeContext

class RememberTextBeforeExtract(private val beforeExtract: Ref.ObjectRef<String>) : (TaskRuntimeContext) -> Unit {
    override fun invoke(prepareRuntimeTask: TaskRuntimeContext) {
      beforeExtract.element = prepareRuntimeTask.editor.document.text
    }
  }
