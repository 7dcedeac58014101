/*
 * Drives the hit-count panel the way a user would. It loads a breakpoint's properties into the
 * panel, finds the check box, mode combo box and count field by walking the Swing component tree,
 * edits them and saves them back. The checks show that an unparsable count is saved as 1 and that
 * a number padded with spaces is still read.
 */
package com.jetbrains.cidr.execution.debugger.breakpoints

import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container

class CidrBreakpointHitCountPanelTest {
  /**
   * Minimal in-memory properties: getState returns the object itself and loadState does nothing,
   * so whatever the panel saves is read straight from these fields.
   */
  private class Properties : XBreakpointProperties<Properties>(), CidrBreakpointPropertiesWithHitCount {
    override var hitCountEnabled = false
    override var hitCountMode = CidrBreakpointHitCountMode.EQUAL
    override var hitCountValue = 0
    override fun getState() = this
    override fun loadState(state: Properties) {}
  }

  private class Breakpoint(private val properties: Properties) : XBreakpoint<Properties> {
    override fun getProperties() = properties
    override fun isEnabled() = true
  }

  /**
   * Lists a component and then, depth first, every descendant, each component coming before its
   * children.
   */
  private fun all(c: Component): Sequence<Component> =
    sequenceOf(c) + ((c as? Container)?.components?.asSequence()?.flatMap { all(it) } ?: emptySequence())

  /**
   * Returns the first component of type T in that order; first throws if there is none.
   */
  private inline fun <reified T : Component> Container.find(): T = all(this).filterIsInstance<T>().first()

  @Test
  fun `hit count settings load and save, bad counts become 1`() {
    val panel = CidrBreakpointHitCountPanel<Properties, Breakpoint>()
    val properties = Properties()
    val breakpoint = Breakpoint(properties)
    panel.loadFrom(breakpoint)
    val component = panel.component as Container
    val countField = component.find<JBTextField>()
    // A stored count of 0 shows as an empty field.
    assertEquals("", countField.text)

    component.find<JBCheckBox>().isSelected = true
    component.find<ComboBox<*>>().selectedItem = CidrBreakpointHitCountMode.MULTIPLE_OF
    // The text is not a number, so saveTo stores 1 rather than keeping the earlier 0.
    countField.text = "abc"
    panel.saveTo(breakpoint)
    assertTrue(properties.hitCountEnabled)
    assertEquals(CidrBreakpointHitCountMode.MULTIPLE_OF, properties.hitCountMode)
    assertEquals(1, properties.hitCountValue)

    // With the surrounding spaces it still saves as 5.
    countField.text = " 5 "
    panel.saveTo(breakpoint)
    assertEquals(5, properties.hitCountValue)
    // With hit counting enabled, the panel reports that it should appear in the breakpoint popup.
    assertTrue(panel.isVisibleOnPopup(breakpoint))
  }
}
