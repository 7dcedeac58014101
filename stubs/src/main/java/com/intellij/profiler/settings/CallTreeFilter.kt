// Stand-in for the host profiler's call-tree filter settings: the patterns of calls hidden from call trees
// (kept as given) and the settings component that edits them.
package com.intellij.profiler.settings

import java.util.regex.Pattern
import javax.swing.JComponent
import javax.swing.JTextArea

open class CallTreeFilterRuleManager {
  /** The filter patterns, one regular expression each. */
  var patterns: List<String> = emptyList()
    set(value) {
      field = value
      cache = CallTreeFilterCache(value)
    }

  var cache: CallTreeFilterCache = CallTreeFilterCache(emptyList())
    private set
}

/** The compiled patterns of a rule manager. */
class CallTreeFilterCache(patterns: List<String>) {
  val filters: List<Pattern> = patterns.map { Pattern.compile(it) }
}

/** Edits a rule manager's patterns, one a line. */
class CallTreeFilterPatternComponent(private val manager: CallTreeFilterRuleManager) {
  private val area = JTextArea()

  private fun lines(): List<String> = area.text.lines().map { it.trim() }.filter { it.isNotEmpty() }

  fun createComponent(): JComponent {
    reset()
    return area
  }

  fun isModified(): Boolean = lines() != manager.patterns

  fun apply() {
    manager.patterns = lines()
  }

  fun reset() {
    area.text = manager.patterns.joinToString("\n")
  }
}
