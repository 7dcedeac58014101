package com.jetbrains.cidr.execution.debugger

import com.jetbrains.cidr.execution.CidrDebuggerBundle
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import javax.swing.JCheckBox

class CidrDebuggerSettingsConfigurableTest {
  private fun Component.checkBoxes(): List<JCheckBox> =
    (if (this is JCheckBox) listOf(this) else emptyList()) + ((this as? Container)?.components?.flatMap { it.checkBoxes() } ?: emptyList())

  private fun List<JCheckBox>.byKey(key: String) = single { it.text == CidrDebuggerBundle.message(key) }

  @Test
  fun dependentRenderersFollowTheValueRenderersBox() {
    val settings = CidrDebuggerSettings()
    val boxes = CidrDebuggerSettingsConfigurable(settings).createComponent().checkBoxes()
    val renderers = boxes.byKey("debug.settings.enableValueRenderers.checkbox")
    val cocoa = boxes.byKey("debug.settings.enableCocoaRenderers.checkbox")
    val coreData = boxes.byKey("debug.settings.enableCoreDataRenderers.checkbox")
    assertTrue(cocoa.isEnabled && coreData.isEnabled)

    // Core Data renderers need both the value renderers and the Cocoa renderers.
    cocoa.isSelected = false
    assertFalse(settings.isCocoaRenderersEnabled)
    assertTrue(renderers.isEnabled)
    assertFalse(coreData.isEnabled)

    cocoa.isSelected = true
    renderers.isSelected = false
    assertFalse(settings.isBoostVariablesFormatting)
    assertFalse(cocoa.isEnabled || coreData.isEnabled)
  }

  @Test
  fun decimalNextToHexIsOfferedOnlyWithHex() {
    val settings = CidrDebuggerSettings()
    val boxes = CidrDebuggerSettingsConfigurable(settings).createComponent().checkBoxes()
    val hex = boxes.byKey("debug.settings.enableHexNumberFormatting.checkbox")
    val decimal = boxes.byKey("debug.settings.enableHexNumberFormatting.asSecondary.checkbox")
    assertFalse(decimal.isEnabled)
    hex.isSelected = true
    assertTrue(settings.isShowHexNumber)
    assertTrue(decimal.isEnabled)
  }
}
