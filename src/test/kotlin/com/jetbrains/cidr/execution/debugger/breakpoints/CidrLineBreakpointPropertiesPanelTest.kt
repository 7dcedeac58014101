/*
 * Loads a line breakpoint with relaxed matching turned on into the properties panel, checks that
 * the panel's check box mirrors it, and saves back twice. A save with nothing changed must not
 * fire the breakpoint's change listeners. Clearing the box updates the property and fires exactly
 * one change.
 */
package com.jetbrains.cidr.execution.debugger.breakpoints

import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import javax.swing.JCheckBox

class CidrLineBreakpointPropertiesPanelTest {
  /**
   * Extends XBreakpointBase to get its change-listener support; the line and file URL are fixed
   * values.
   */
  private class Breakpoint(private val properties: CidrLineBreakpointType.Properties)
    : XBreakpointBase<Breakpoint, CidrLineBreakpointType.Properties, Any>(), XLineBreakpoint<CidrLineBreakpointType.Properties> {
    override fun getProperties() = properties
    override fun isEnabled() = true
    override fun getLine() = 0
    override fun getFileUrl() = "file:///main.cpp"
  }

  /**
   * Returns this component if it is a check box, else the first child subtree that yields one. A
   * leaf that is neither fails the cast to Container, runCatching turns that into null, and the
   * search moves on; firstNotNullOf throws if no child yields a box.
   */
  private fun Component.checkBox(): JCheckBox =
    this as? JCheckBox ?: (this as Container).components.firstNotNullOf { runCatching { it.checkBox() }.getOrNull() }

  @Test
  fun relaxedMatchIsLoadedAndSavedAndAChangeIsAnnounced() {
    val breakpoint = Breakpoint(CidrLineBreakpointType.Properties().apply { isRelaxedMatch = true })
    var changes = 0
    breakpoint.addChangeListener { changes++ }
    val panel = CidrLineBreakpointPropertiesPanel()
    panel.loadFrom(breakpoint)
    val box = panel.component.checkBox()
    assertTrue(box.isSelected)

    // Saving the loaded state unchanged leaves the change count at zero.
    panel.saveTo(breakpoint)
    assertEquals(0, changes)

    // Clearing the box is a real change, so the next save stores false and announces it once.
    box.isSelected = false
    panel.saveTo(breakpoint)
    assertFalse(breakpoint.properties.isRelaxedMatch)
    assertEquals(1, changes)
  }
}
