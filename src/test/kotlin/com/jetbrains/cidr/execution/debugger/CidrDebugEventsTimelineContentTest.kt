/*
 * Checks how the events timeline turns element times into pixel ranges and how a click picks an
 * element by its row and x. The model reads its clock from the mutable `now`, so an element with
 * no end, like step, runs to whatever `now` holds at the time of the call.
 */
package com.jetbrains.cidr.execution.debugger

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.event.MouseEvent

class CidrDebugEventsTimelineContentTest {
  private var now = 10_000L
  private val model = TimelineModel { now }
  private val load = TimelineElement("load symbols", 10_000, 11_500)
  private val step = TimelineElement("step over", 12_000)

  init {
    model.addElement(load)
    model.addElement(step)
    // The clock moves only after both elements are added, so the unfinished step ends at 12 500.
    now = 12_500
  }

  @Test
  fun barsAreLaidOutOnTheTimeAxis() {
    // 100 pixels a second after a 10 pixel margin; an unfinished bar runs until now.
    assertEquals(10..160, CidrDebugEventsTimelineContent.elementRangeX(model, load))
    // Load is 0 to 1.5 s after the first time, giving 10 to 160. Step starts 2 s in, at 210, and
    // has no end, so it runs to now at 2.5 s, which is 260.
    assertEquals(210..260, CidrDebugEventsTimelineContent.elementRangeX(model, step))
    assertEquals(3, model.secondsCount)
    // A bar that finished as it started is still one pixel wide.
    val instant = TimelineElement("signal", 12_000, 12_000)
    assertEquals(210..211, CidrDebugEventsTimelineContent.elementRangeX(model, instant))
  }

  @Test
  fun clickingNearABarSelectsItAndShowsItsDetails() {
    val details = TimelineElementDetailsConsole(model)
    val content = CidrDebugEventsTimelineContent(model, details)
    val rowHeight = CidrDebugEventsTimelineContent.rowHeight(content)
    val listener = content.mouseListeners.filterIsInstance<CidrDebugEventsTimelineContent.MyMouseListener>().first()

    fun click(x: Int, row: Int) =
      listener.mouseClicked(MouseEvent(content, MouseEvent.MOUSE_CLICKED, 0, 0, x, row * rowHeight + 1, 1, false))

    // Row 1 holds step, drawn at 210..260. An x of 270, ten pixels past its end, selects nothing,
    // while 264, four past, still selects it.
    click(270, 1)
    assertNull(model.selectedElement)
    click(264, 1)
    assertSame(step, model.selectedElement)
    // The details give the start as an offset from the model's first time, 12 000 - 10 000 = 2000
    // ms, and show "running" for a bar with no end.
    assertTrue(details.text.startsWith("step over\n2000 ms .. running"))
    // Rows past the last element select nothing.
    click(20, 5)
    assertSame(step, model.selectedElement)
  }
}
