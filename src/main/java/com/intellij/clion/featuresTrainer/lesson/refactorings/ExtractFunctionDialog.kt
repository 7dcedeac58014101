/*
 * Shows the extract-function dialog text and completes, with a highlighted border, once an editor
 * component whose text contains foo appears.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.openapi.editor.impl.EditorComponentImpl
import training.dsl.TaskContext

object ExtractFunctionDialog : (TaskContext) -> Unit {
    override fun invoke(task: TaskContext) {
      task.text(CLionLessonsBundle.message("clion.extract.function.dialog"))
      task.triggerAndBorderHighlight().component { ui: EditorComponentImpl ->
        ui.text.contains("foo")
      }
    }
  }
