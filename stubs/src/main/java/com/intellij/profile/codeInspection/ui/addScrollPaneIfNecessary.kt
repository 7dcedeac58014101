// Stand-in for the host platform's inspection UI helper: wraps a panel in a scroll pane.
package com.intellij.profile.codeInspection.ui

import javax.swing.JComponent
import javax.swing.JScrollPane

fun addScrollPaneIfNecessary(panel: JComponent): JComponent = JScrollPane(panel)
