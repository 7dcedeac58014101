/*
 * Draws the fixed-width label column beside the timeline: one element title per row, aligned with
 * the content's rows through its shared rowHeight and contentHeight. Clicking a row anywhere
 * selects it, scrolls the content horizontally to its bar and shows its details. Model updates
 * relayout and repaint the column.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.ide.ui.UISettings
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.UIUtil
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionListener
import javax.swing.JComponent
import kotlin.math.max

class CidrDebugEventsTimelineRowHeader(
    val model: TimelineModel,
    val content: CidrDebugEventsTimelineContent,
    val detailsView: TimelineElementDetailsConsole
) : JComponent() {
  var scrollPane: JBScrollPane? = null

  init {
    addMouseListener(MyMouseListener())
    addMouseMotionListener(MyMouseListener())
    model.addUpdateListener {
      revalidate()
      repaint()
    }
  }

  override fun paintComponent(graphics: Graphics?) {
    super.paintComponent(graphics)

    val g = graphics?.create() as? Graphics2D ?: return

    try {
      UISettings.setupAntialiasing(g)

      g.font = CidrDebugEventsTimelineContent.FONT
      val lineColor = CidrDebugEventsTimelineContent.lineColor

      val width = 150
      var yoffset = CidrDebugEventsTimelineContent.MARGIN_TOP
      val rowHeight = CidrDebugEventsTimelineContent.rowHeight(this)
      val marginLeft = 5

      // The first separator sits at the bottom of row 0, and each title's baseline sits 2 pixels
      // above its row's separator.
      yoffset += rowHeight

      for (event in model.elements) {
        // Keeps the incoming color so that an unselected title, and the next row, are drawn in it
        // after the separator and highlight colors.
        val defaultColor = g.color
        g.color = lineColor
        g.drawLine(0, yoffset, width, yoffset)
        g.color = when {
          event == model.selectedElement -> JBColor.BLUE
          else -> defaultColor
        }
        g.drawString(event.title.take(50), marginLeft, yoffset - 2)
        g.color = defaultColor
        yoffset += rowHeight
      }

      // Uses the content's height formula, so both components scroll vertically by the same
      // extent.
      preferredSize = Dimension(width, CidrDebugEventsTimelineContent.contentHeight(model, rowHeight))
    }
    finally {
      g.dispose()
    }
  }

  inner class MyMouseListener : MouseAdapter(), MouseMotionListener {
    override fun mouseClicked(e: MouseEvent) {
      // Unlike clicks in the content, no x test is made here: any click within a row's height
      // selects that row.
      val element = CidrDebugEventsTimelineContent.elementAtY(model, this@CidrDebugEventsTimelineRowHeader, e.y) ?: return
      model.selectedElement = element

      val rangeX = CidrDebugEventsTimelineContent.elementRangeX(model, element)
      // The target starts 10 pixels before the bar, but not left of 0, and is at least 30 pixels
      // wide. For example, a bar at 160..161 gives x = 150 and width = 30. The click's y keeps the
      // vertical scroll roughly in place.
      val scrollRect = Rectangle(max(rangeX.first - 10, 0), e.y, max(rangeX.last - rangeX.first, 30), 10)
      content.scrollRectToVisible(scrollRect)

      detailsView.showDetails(element)
      scrollPane?.repaint()
    }

    override fun mouseMoved(e: MouseEvent) {
      val row = CidrDebugEventsTimelineContent.rowIndex(model, this@CidrDebugEventsTimelineRowHeader, e.y)
      when {
        // The hand cursor appears over any row that holds an element, matching the row-wide click
        // area.
        row != null -> UIUtil.setCursor(this@CidrDebugEventsTimelineRowHeader, Cursor.getPredefinedCursor(Cursor.HAND_CURSOR))
        else -> UIUtil.setCursor(this@CidrDebugEventsTimelineRowHeader, Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR))
      }
    }
  }
}
