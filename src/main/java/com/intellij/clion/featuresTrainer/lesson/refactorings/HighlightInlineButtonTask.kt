/*
 * Border-highlights a JButton whose text contains the given inline label; a button with null text
 * never matches.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import javax.swing.JButton
import training.dsl.TaskContext

class HighlightInlineButtonTask(private val inlineButtonText: String) : (TaskContext) -> Unit {
  override fun invoke(task: TaskContext) {
    task.triggerAndBorderHighlight().component { ui: JButton ->
      ui.text?.contains(inlineButtonText) == true
    }
  }
}
