/*
 * Builds the debugger settings page's Swing component and checks how its check boxes enable one
 * another and reach the settings on apply. Boxes are gathered by walking the whole component tree
 * and are told apart only by their text, which must equal the bundle message of a key. The last
 * test works on the application's shared settings instance and restores the value it changes.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.idea.startApplication
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import javax.swing.JCheckBox

class CidrDebuggerSettingsConfigurableTest {
  /**
   * Collects depth-first: the component itself if it is a check box, then every box in each child
   * container, at any depth.
   */
  private fun Component.checkBoxes(): List<JCheckBox> =
    (if (this is JCheckBox) listOf(this) else emptyList()) + ((this as? Container)?.components?.flatMap { it.checkBoxes() } ?: emptyList())

  /**
   * Here, `single` throws when no box or more than one box carries the message text, so each key
   * must label exactly one box.
   */
  private fun List<JCheckBox>.byKey(key: String) = single { it.text == CidrDebuggerBundle.message(key) }

  @Test
  fun dependentRenderersFollowTheValueRenderersBox() {
    val settings = CidrDebuggerSettings()
    val boxes = CidrDebuggerSettingsConfigurable(settings).createComponent().checkBoxes()
    val renderers = boxes.byKey("debug.settings.enableValueRenderers.checkbox")
    val cocoa = boxes.byKey("debug.settings.enableCocoaRenderers.checkbox")
    val coreData = boxes.byKey("debug.settings.enableCoreDataRenderers.checkbox")
    // With fresh settings, the value renderers box is on, so both dependent boxes start enabled.
    assertTrue(cocoa.isEnabled && coreData.isEnabled)

    // Core Data renderers need both the value renderers and the Cocoa renderers.
    cocoa.isSelected = false
    assertTrue(renderers.isEnabled)
    assertFalse(coreData.isEnabled)

    // With Cocoa back on, clearing the value renderers box alone disables both of its dependents.
    cocoa.isSelected = true
    renderers.isSelected = false
    assertFalse(cocoa.isEnabled || coreData.isEnabled)
  }

  @Test
  fun decimalNextToHexIsOfferedOnlyWithHex() {
    val settings = CidrDebuggerSettings()
    val page = CidrDebuggerSettingsConfigurable(settings)
    val boxes = page.createComponent().checkBoxes()
    val hex = boxes.byKey("debug.settings.enableHexNumberFormatting.checkbox")
    val decimal = boxes.byKey("debug.settings.enableHexNumberFormatting.asSecondary.checkbox")
    // The decimal option stays disabled while the hex box is off, as it is in fresh settings.
    assertFalse(decimal.isEnabled)
    hex.isSelected = true
    // Apply copies the boxes into the settings object that the page was built with.
    page.apply()
    assertTrue(settings.isShowHexNumber)
    assertTrue(decimal.isEnabled)
  }

  @Test
  fun typeNameDecorationBoxDecidesTheShownType() {
    // `getValueDisplayType` receives only the value, so the box is applied to the shared
    // `getInstance()` settings whose change the later assertion observes.
    startApplication(emptyList())
    val settings = CidrDebuggerSettings.getInstance()
    val page = CidrDebuggerSettingsConfigurable(settings)
    val box = page.createComponent().checkBoxes().byKey("debug.settings.cxxNameDecoration.checkbox")
    // This is the spelled-out libstdc++ string type; with decoration on, it is displayed as
    // std::string.
    val type = "std::__cxx11::basic_string<char, std::char_traits<char>, std::allocator<char> >"
    val value = CidrPhysicalValue("s", type, null)
    assertTrue(box.isSelected)
    assertEquals("std::string", CidrFrameTypeDecorator.getValueDisplayType(value))
    box.isSelected = false
    page.apply()
    // The finally block turns decoration back on in the shared settings, even when an assertion
    // fails, so later tests in the same application see the default.
    try {
      assertFalse(settings.isCxxNameDecorationEnabled)
      assertEquals(type, CidrFrameTypeDecorator.getValueDisplayType(value))
    }
    finally {
      settings.isCxxNameDecorationEnabled = true
    }
  }
}
