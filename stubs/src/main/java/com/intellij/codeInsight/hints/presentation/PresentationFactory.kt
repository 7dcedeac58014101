// Stand-in for the host platform's PresentationFactory: builds inlay presentations (text, background, click handling).
package com.intellij.codeInsight.hints.presentation

import com.intellij.openapi.editor.Editor
import java.awt.Point
import java.awt.event.MouseEvent

class PresentationFactory(val editor: Editor) {
  fun interface ClickListener {
    fun onClick(event: MouseEvent, translated: Point)
  }

  fun smallText(text: String): InlayPresentation = TextPresentation(text)

  fun roundWithBackground(base: InlayPresentation): InlayPresentation = base

  /** The presentation, shown as a reference while hovered; a click goes to [clickListener]. */
  fun referenceOnHover(base: InlayPresentation, clickListener: ClickListener): InlayPresentation =
    object : InlayPresentation by base {
      override fun mouseClicked(event: MouseEvent, translated: Point) {
        clickListener.onClick(event, translated)
      }
    }

  private class TextPresentation(override val text: String) : InlayPresentation
}
