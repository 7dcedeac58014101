package com.intellij.clion.profiling.eventtrace.parser.panels

import javax.swing.JComponent
import javax.swing.tree.DefaultMutableTreeNode

/** A view of parsed traces: the model it makes of a parsed tree, and the component that shows the model. */
interface TraceEventPanel<T> {
  fun createModel(root: DefaultMutableTreeNode): T

  fun createComponent(model: T): JComponent
}
