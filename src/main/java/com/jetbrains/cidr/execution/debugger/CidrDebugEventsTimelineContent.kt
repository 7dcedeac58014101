/*
 * Draws the debug-event timeline: one row per model element, each shown as a horizontal bar from
 * its start time to its finish time (or now), over dashed lines that mark each second. The
 * companion object holds the geometry that maps times to x and y to rows; the row header uses the
 * same geometry, so its rows line up with these. Each model update relayouts and repaints the
 * view, and follows new rows when the view was already scrolled near the bottom. Clicking a bar
 * selects it in the model and shows its details; hovering over a bar shows a hand cursor.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.ide.ui.UISettings
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.UIUtil
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionListener
import javax.swing.JComponent
import kotlin.math.max

class CidrDebugEventsTimelineContent(
    val model: TimelineModel,
    val detailsView: TimelineElementDetailsConsole
) : JComponent() {
  companion object {
    const val MARGIN_X = 10
    const val MARGIN_TOP = 0
    private const val SECOND_WIDTH = 100

    val FONT: Font = UIUtil.getLabelFont(UIUtil.FontSize.NORMAL)

    private val DASH_STROKE = BasicStroke(
      1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
      10f, floatArrayOf(5f, 5f), 0f
    )

    private val NORMAL_STROKE = BasicStroke(1f)

    /**
     * Reserves one extra row beyond the elements, so the last bar never touches the bottom edge.
     */
    fun contentHeight(model: TimelineModel, rowHeight: Int): Int =
      MARGIN_TOP + rowHeight * (model.elements.size + 1)

    fun contentWidth(model: TimelineModel): Int =
      2 * MARGIN_X + model.secondsCount * SECOND_WIDTH

    fun rowHeight(component: JComponent) = component.getFontMetrics(FONT).height

    /**
     * Rows start at y = 0, because MARGIN_TOP is 0, so row i covers y from i*rowHeight up to, but
     * not including, (i+1)*rowHeight. A y below the last element gives null.
     */
    fun rowIndex(model: TimelineModel, component: JComponent, y: Int): Int? =
      (y / rowHeight(component))
        .takeIf { it in model.elements.indices }

    fun elementAtY(model: TimelineModel, component: JComponent, y: Int): TimelineElement? =
      rowIndex(model, component, y)?.let { model.elements[it] }

    /**
     * Keeps the bar at least one pixel wide. For example, a zero-length event at x = 160 gives
     * 160..161, and paintComponent fills last - first = 1 pixel.
     */
    fun elementRangeX(model: TimelineModel, event: TimelineElement): IntRange {
      val startX = millisStartOffsetX(model, event.startTime)
      val endX = millisStartOffsetX(model, model.finishTimeOrNow(event))
      return startX..max(endX, startX + 1)
    }

    /**
     * Converts the time difference to seconds and scales it by SECOND_WIDTH. For example, 1500
     * after startTime gives 1.5 * 100 + 10 = 160.
     */
    fun millisStartOffsetX(model: TimelineModel, time: Long): Int {
      val msFromStart = (time - model.startTime) / 1000.0
      return MARGIN_X + (msFromStart * SECOND_WIDTH).toInt()
    }

    fun secondStartOffsetX(model: TimelineModel, second: Int): Int =
      millisStartOffsetX(model, secondStartTime(model, second))

    fun secondStartTime(model: TimelineModel, second: Int): Long =
      model.startTime + second * 1000

    val lineColor: Color
      get() = if (JBColor.isBright()) JBColor.LIGHT_GRAY else JBColor.GRAY
  }

  /**
   * Set from outside. While it is null, the update listener does no auto-scrolling and clicks
   * repaint nothing extra.
   */
  var scrollPane: JBScrollPane? = null

  init {
    addMouseListener(MyMouseListener())
    addMouseMotionListener(MyMouseListener())
    model.addUpdateListener {
      val scrollPane = scrollPane
      val vscroll = scrollPane?.verticalScrollBar
      // The scroll ratio is measured before revalidate(), so it reflects the old layout. A hidden
      // scrollbar means all content fits, so 1.0 keeps following.
      val scrollPercentage = when {
        vscroll == null -> 0.0
        vscroll.isVisible -> (vscroll.value + vscroll.visibleAmount) * 1.0 / vscroll.maximum
        else -> 1.0
      }
      revalidate()
      repaint()

      // keep following new events while the view is scrolled near the bottom
      if (scrollPercentage >= 0.9) {
        // Scrolls to the bottom-right corner of the content, which shows the newest row and the
        // latest second.
        scrollRectToVisible(Rectangle(contentWidth(model), contentHeight(model, rowHeight(this)), 1, 1))
      }
    }
  }

  override fun paintComponent(graphics: Graphics?) {
    super.paintComponent(graphics)

    // Draws on a copy of the Graphics, so the font, stroke and antialiasing changes stay off the
    // caller's context. The finally block disposes of the copy.
    val g = graphics?.create() as? Graphics2D ?: return

    try {
      UISettings.setupAntialiasing(g)
      g.font = FONT

      if (model.debugSessionEvents.isEmpty() && model.elements.isEmpty()) {
        g.color = JBColor.GRAY
        g.drawString("Debug session has not started yet", 10, 20)
        return
      }

      val startMs = model.startTime
      val endMs = model.maxTime

      // Nothing is drawn when there is no positive time span.
      if (startMs >= endMs) {
        return
      }

      val seconds = model.secondsCount

      val rowHeight = rowHeight(this)
      val totalEventHeight = contentHeight(model, rowHeight)

      g.color = lineColor

      g.stroke = DASH_STROKE

      // The loop is inclusive, so seconds + 1 lines are drawn, including the closing line at the
      // right edge.
      for (s in 0..seconds) {
        val secondStartOffset = secondStartOffsetX(model, s)
        g.drawLine(secondStartOffset, MARGIN_TOP, secondStartOffset, MARGIN_TOP + totalEventHeight)
      }

      g.stroke = NORMAL_STROKE

      var offsetY = MARGIN_TOP

      for (event in model.elements) {
        val rangeX = elementRangeX(model, event)
        g.color = lineColor
        // Draws the row separator along the bottom of the current row, across the full second
        // grid.
        g.drawLine(MARGIN_X, offsetY + rowHeight, secondStartOffsetX(model, seconds), offsetY + rowHeight)

        g.color = when {
          event == model.selectedElement -> JBColor.BLUE
          event.isEmptyPlaceholder -> JBColor.GRAY
          else -> JBColor.RED
        }
        g.fillRect(rangeX.first, offsetY, rangeX.last - rangeX.first, rowHeight)
        offsetY += rowHeight
      }

      // The preferred size is refreshed from the model on each paint, so scroll extents grow as
      // events arrive.
      preferredSize = Dimension(contentWidth(model), MARGIN_TOP + totalEventHeight)
    }
    finally {
      g.dispose()
    }
  }

  inner class MyMouseListener : MouseAdapter(), MouseMotionListener {
    override fun mouseClicked(e: MouseEvent) {
      val element = elementAtY(model, this@CidrDebugEventsTimelineContent, e.y) ?: return
      val rangeX = elementRangeX(model, element)
      // Gives a 5-pixel tolerance on both sides, so one-pixel bars can still be clicked.
      if ((e.x !in rangeX.first - 5..rangeX.endInclusive + 5)) return

      model.selectedElement = element
      detailsView.showDetails(element)
      scrollPane?.repaint()
    }

    override fun mouseMoved(e: MouseEvent) {
      val element = elementAtY(model, this@CidrDebugEventsTimelineContent, e.y)
      when {
        element != null && e.x in elementRangeX(model, element).run {
          (first - 5..endInclusive + 5)
        } -> UIUtil.setCursor(this@CidrDebugEventsTimelineContent, Cursor.getPredefinedCursor(Cursor.HAND_CURSOR))
        else -> UIUtil.setCursor(this@CidrDebugEventsTimelineContent, Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR))
      }
    }
  }
}
