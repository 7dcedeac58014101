package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.components.JBScrollPane
import javax.swing.JTextArea

/**
 * Shows the details of the timeline element the user picked: its title, when it ran and what it recorded.
 */
class TimelineElementDetailsConsole(private val model: TimelineModel) : JBScrollPane() {
  private val textArea = JTextArea().apply { isEditable = false }

  init {
    setViewportView(textArea)
  }

  val text: String
    get() = textArea.text

  fun showDetails(element: TimelineElement) {
    val start = element.startTime - model.startTime
    val finish = element.finishTime?.let { "${it - model.startTime} ms" } ?: "running"
    val lines = listOf(element.title, "$start ms .. $finish", element.details)
    textArea.text = lines.filter { it.isNotEmpty() }.joinToString("\n")
    textArea.caretPosition = 0
  }
}
