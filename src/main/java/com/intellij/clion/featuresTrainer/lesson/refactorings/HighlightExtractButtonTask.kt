/*
 * Border-highlights a JButton whose text contains the given label; a button with null text never
 * matches.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import javax.swing.JButton
import training.dsl.TaskContext

class HighlightExtractButtonTask(private val extractButtonText: String) : (TaskContext) -> Unit {
  override fun invoke(task: TaskContext) {
    task.triggerAndBorderHighlight().component { ui: JButton ->
      ui.text?.contains(extractButtonText) == true
    }
  }
}
