/*
 * Takes the same snapshot as RememberTextBeforeExtract but runs before the function-extraction
 * tasks, so the holder then holds the text left by the variable steps.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import kotlin.jvm.internal.Ref
import training.dsl.TaskRuntimeContext

class RememberTextBeforeExtractLater(private val beforeExtract: Ref.ObjectRef<String>) : (TaskRuntimeContext) -> Unit {
    override fun invoke(prepareRuntimeTask: TaskRuntimeContext) {
      beforeExtract.element = prepareRuntimeTask.editor.document.text
    }
  }
