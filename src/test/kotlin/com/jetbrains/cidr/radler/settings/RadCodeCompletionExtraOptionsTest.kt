/*
 * Checks the edit cycle of the RadCodeCompletionExtraOptions panel, whose controls write into two
 * settings services. RadCodeCompletionExtraSettings holds the free-function flag and the import
 * item behaviour, and OCCodeInsightSettings holds whether imports are allowed in completion. The
 * test registers both services and builds the component. It finds the two checkboxes by their
 * label texts and the single combo box. Each control is then moved away from its stored value
 * before isModified, apply and reset are checked.
 */
package com.jetbrains.cidr.radler.settings

import com.intellij.idea.startApplication
import com.jetbrains.cidr.lang.settings.OCCodeInsightSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import javax.swing.JCheckBox
import javax.swing.JComboBox

class RadCodeCompletionExtraOptionsTest {
  /**
   * Depth-first walk that returns the component itself followed by every nested child, so controls
   * inside nested panels are found.
   */
  private fun all(c: Component): List<Component> =
    listOf(c) + ((c as? Container)?.components?.flatMap { all(it) } ?: emptyList())

  @Test
  fun `edits are modified until applied, apply stores them in both settings, reset brings the stored values back`() {
    val app = startApplication(emptyList())
    app.registerService(RadCodeCompletionExtraSettings::class.java.name, RadCodeCompletionExtraSettings::class.java.name)
    app.registerService(OCCodeInsightSettings::class.java.name, OCCodeInsightSettings::class.java.name)
    val settings = RadCodeCompletionExtraSettings.getInstance()

    val options = RadCodeCompletionExtraOptions()
    assertFalse(options.isModified, "no controls yet")
    val components = all(options.createComponent())
    val free = components.filterIsInstance<JCheckBox>().single { it.text == RadCodeCompletionExtraOptions.showFreeFunctionInMemberCompletionText }
    val imports = components.filterIsInstance<JCheckBox>().single { it.text == RadCodeCompletionExtraOptions.showImportItemsInBasicCompletionText }
    val behavior = components.filterIsInstance<JComboBox<*>>().single()
    assertFalse(options.isModified)

    // Each control is set to the opposite of its stored value, so every control differs from the
    // settings.
    free.isSelected = !settings.showFreeFunctionsInMemberCompletion
    imports.isSelected = !OCCodeInsightSettings.getInstance().ALLOW_IMPORT_IN_COMPLETION
    behavior.selectedItem = RadImportCompletionItemBehavior.IMPORT
    assertTrue(options.isModified)

    options.apply()
    assertFalse(options.isModified)
    assertEquals(free.isSelected, settings.showFreeFunctionsInMemberCompletion)
    assertEquals(imports.isSelected, OCCodeInsightSettings.getInstance().ALLOW_IMPORT_IN_COMPLETION)
    assertEquals(RadImportCompletionItemBehavior.IMPORT, settings.behaviorOfImportItems)

    behavior.selectedItem = RadImportCompletionItemBehavior.INCLUDE
    // reset restores IMPORT, the value stored by apply, rather than keeping the INCLUDE chosen
    // just before.
    options.reset()
    assertEquals(RadImportCompletionItemBehavior.IMPORT, behavior.selectedItem)
  }
}
