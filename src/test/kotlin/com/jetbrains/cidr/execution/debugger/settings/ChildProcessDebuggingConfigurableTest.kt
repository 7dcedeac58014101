/*
 * Builds the general debugger settings page and finds its check boxes by their labels. It then
 * checks how the auto-attach box follows the child process debugging box, both in what it shows
 * and in what apply saves.
 */
package com.jetbrains.cidr.execution.debugger.settings

import com.intellij.xdebugger.settings.DebuggerSettingsCategory
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrDebuggerSettings
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import javax.swing.JCheckBox

class ChildProcessDebuggingConfigurableTest {
  /**
   * Collects every check box in the tree, depth first, each component before its children.
   */
  private fun Component.checkBoxes(): List<JCheckBox> =
    (if (this is JCheckBox) listOf(this) else emptyList()) + ((this as? Container)?.components?.flatMap { it.checkBoxes() } ?: emptyList())

  @Test
  fun autoAttachShowsCheckedOnlyUnderChildProcessDebugging() {
    val settings = CidrDebuggerSettings()
    settings.childProcessDebuggingSettings.enableAutoAttachToCreatedChildProcesses = true
    // Exactly one page is expected for the GENERAL category; single throws otherwise.
    val page = settings.createConfigurables(DebuggerSettingsCategory.GENERAL).single()
    val boxes = page.createComponent()!!.checkBoxes()
    val use = boxes.single { it.text == CidrDebuggerBundle.message("debug.settings.childProcessDebugging.useChildProcessDebugging.label") }
    val attach = boxes.single { it.text == CidrDebuggerBundle.message("debug.settings.childProcessDebugging.automaticallyAttach.label") }
    // A stale auto-attach value is not shown while child process debugging is off.
    assertFalse(attach.isSelected)

    // Turning child process debugging on is saved by apply.
    use.isSelected = true
    page.apply()
    assertTrue(settings.childProcessDebuggingSettings.useChildProcessDebugging)
    // Ticking and then clearing the box leaves it off, so apply saves false over the stored true.
    attach.isSelected = true
    attach.isSelected = false
    page.apply()
    assertFalse(settings.childProcessDebuggingSettings.enableAutoAttachToCreatedChildProcesses)
  }
}
