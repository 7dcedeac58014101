package com.jetbrains.cidr.radler.settings

import com.intellij.application.options.CodeStyleAbstractConfigurable
import com.intellij.psi.codeStyle.CodeStyleSettings
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RadCodeStyleSettingsProviderTest {
  @Test
  fun `the page's indentation tab shows the annotated options, a choice with its presentations and values`() {
    val page = RadCodeStyleSettingsProvider().createSettingsPage(CodeStyleSettings(), CodeStyleSettings()) as CodeStyleAbstractConfigurable
    val tab = (page.panel as RadCodeStyleMainPanel).tabs.filterIsInstance<IndentationAndAlignmentSettingsPanel>().single()
    val options = tab.options.associateBy { it.fieldName }

    assertEquals(setOf("NAMESPACE_INDENTATION", "INDENT_ACCESS_SPECIFIERS_FROM_CLASS"), options.keys)
    assertTrue(options.getValue("INDENT_ACCESS_SPECIFIERS_FROM_CLASS").options.isEmpty())
    val choice = options.getValue("NAMESPACE_INDENTATION").options
    assertArrayEquals(RadCodeStyleSettings.NamespaceIndentation.presentations, choice[0] as Array<*>)
    assertArrayEquals(RadCodeStyleSettings.NamespaceIndentation.values, choice[1] as IntArray)
  }
}
