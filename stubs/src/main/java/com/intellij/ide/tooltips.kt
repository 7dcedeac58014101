// Stand-in for the host platform's tooltip helper (com.intellij.ide): sets a component's tooltip from HTML.
package com.intellij.ide

import com.intellij.openapi.util.text.HtmlChunk
import javax.swing.JComponent

fun setToolTipText(component: JComponent, text: HtmlChunk) {
  component.toolTipText = text.toString()
}
