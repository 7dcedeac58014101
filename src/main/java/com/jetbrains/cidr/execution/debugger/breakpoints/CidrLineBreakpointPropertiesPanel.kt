/*
 * Edits a line breakpoint's relaxed-match flag through one checkbox bound to the private field.
 * loadFrom copies the property into the field, then reset shows it. saveTo runs apply to read the
 * checkbox back, then copies the field into the properties.
 */
package com.jetbrains.cidr.execution.debugger.breakpoints

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.layout.applyToComponent
import com.intellij.ui.layout.panel
import com.intellij.util.ui.JBUI
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.ui.XBreakpointCustomPropertiesPanel
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase
import com.jetbrains.cidr.execution.CidrDebuggerBundle

class CidrLineBreakpointPropertiesPanel : XBreakpointCustomPropertiesPanel<XLineBreakpoint<CidrLineBreakpointType.Properties>>() {

  private var isRelaxedMatch = false

  val panel: DialogPanel = panel {
    row {
      checkBox(CidrDebuggerBundle.message("debug.breakpoint.line.is.relaxed.match"), ::isRelaxedMatch)
        .applyToComponent { border = JBUI.Borders.empty(0, 4, 0, 0) }
    }
  }

  override fun getComponent(): DialogPanel {
    return panel
  }

  override fun saveTo(breakpoint: XLineBreakpoint<CidrLineBreakpointType.Properties>) {
    panel.apply()
    // If the breakpoint has no properties, nothing is saved.
    breakpoint.properties?.apply {
      val prev = isRelaxedMatch
      // Listeners are notified only when the stored value actually changes.
      if (prev != this@CidrLineBreakpointPropertiesPanel.isRelaxedMatch) {
        isRelaxedMatch = this@CidrLineBreakpointPropertiesPanel.isRelaxedMatch
        (breakpoint as? XBreakpointBase<*, *, *>)?.fireBreakpointChanged()
      }
    }
  }

  override fun loadFrom(breakpoint: XLineBreakpoint<CidrLineBreakpointType.Properties>) {
    // Missing properties are shown as unchecked.
    isRelaxedMatch = breakpoint.properties?.isRelaxedMatch ?: false
    panel.reset()
  }
}
