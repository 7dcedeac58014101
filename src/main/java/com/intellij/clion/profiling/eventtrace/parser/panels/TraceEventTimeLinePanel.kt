package com.intellij.clion.profiling.eventtrace.parser.panels

import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.treeStructure.Tree
import com.jetbrains.cidr.cpp.profiling.eventtrace.intervals.TraceEventLineIntervalList
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

/**
 * The timeline of a trace as a tree of its threads and lines; each event of a line is listed under it with its span and
 * the time it ran by itself. The header shows the whole span.
 */
class TraceEventTimeLinePanel : TraceEventPanel<EventTraceTimelineModel> {
  override fun createModel(root: DefaultMutableTreeNode): EventTraceTimelineModel = EventTraceTimelineModel(root)

  override fun createComponent(model: EventTraceTimelineModel): JComponent {
    val root = copy(model.root)
    return JPanel(BorderLayout()).apply {
      add(JLabel("${model.start} - ${model.end} (${model.end - model.start})"), BorderLayout.NORTH)
      add(JBScrollPane(Tree(DefaultTreeModel(root))), BorderLayout.CENTER)
    }
  }

  private fun copy(node: DefaultMutableTreeNode): DefaultMutableTreeNode {
    val line = node.userObject as? TraceEventLineIntervalList
    val result = DefaultMutableTreeNode(node.userObject)
    line?.list?.forEach {
      val event = it.intervalEvent
      result.add(DefaultMutableTreeNode("${event.name} [${event.start} - ${event.end}] ${event.duration}"))
    }
    node.children().toList().forEach { result.add(copy(it as DefaultMutableTreeNode)) }
    return result
  }
}
