// Stand-in for the host platform's InlayPresentation: what an inlay shows (here its text; nothing is painted).
package com.intellij.codeInsight.hints.presentation

import java.awt.Point
import java.awt.event.MouseEvent

interface InlayPresentation {
  val text: String

  /** A click on the inlay at [translated] (relative to it). */
  fun mouseClicked(event: MouseEvent, translated: Point) {}
}
