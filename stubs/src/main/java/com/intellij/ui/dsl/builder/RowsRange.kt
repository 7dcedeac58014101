// Stand-in for the host platform's UI DSL RowsRange: a run of rows that is shown or enabled together.
package com.intellij.ui.dsl.builder

import com.intellij.ui.layout.ComponentPredicate
import javax.swing.JPanel

class RowsRange(val rangePanel: JPanel) {
  fun visible(isVisible: Boolean): RowsRange {
    rangePanel.isVisible = isVisible
    return this
  }

  fun enabled(isEnabled: Boolean): RowsRange {
    setEnabledFor(this, rangePanel, isEnabled)
    return this
  }

  fun enabledIf(predicate: ComponentPredicate): RowsRange {
    enabled(predicate())
    predicate.addListener { enabled(it) }
    return this
  }
}
