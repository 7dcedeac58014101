/*
 * Applies OCGNUCodeStyle to fresh CodeStyleSettings and reads back its indents, brace style,
 * header-guard pattern and naming styles.
 */
package com.jetbrains.cidr.lang.settings.formatter

import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import com.jetbrains.cidr.lang.OCLanguage
import com.jetbrains.cidr.lang.settings.NamingConventionRule
import com.jetbrains.cidr.lang.settings.NamingConventionStyle
import com.jetbrains.cidr.lang.settings.OCCodeStyleSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class OCGNUCodeStyleTest {
  @Test
  fun `the GNU style indents by two, shifts block braces and names in snake case`() {
    val settings = CodeStyleSettings()
    OCGNUCodeStyle().apply(settings)
    val common = settings.getCommonSettings(OCLanguage.getInstance())
    val oc = settings.getCustomSettings(OCCodeStyleSettings::class.java)

    assertEquals(listOf(2, 4), listOf(common.indentOptions.INDENT_SIZE, common.indentOptions.CONTINUATION_INDENT_SIZE))
    assertEquals(CommonCodeStyleSettings.NEXT_LINE_SHIFTED2, common.BRACE_STYLE)
    assertEquals("_\${FILE_NAME}_\${EXT}_", oc.HEADER_GUARD_STYLE_PATTERN)
    // Each rule is keyed by its first entity kind; a later rule with the same first kind
    // overwrites an earlier one in the map.
    val styles = oc.NAMING_CONVENTION_RULES.associate { it.entityKind.first() to it.namingConventionStyle }
    assertEquals(NamingConventionStyle.SCREAMING_SNAKE_CASE, styles[NamingConventionRule.EntityKind.MACRO])
    assertEquals(NamingConventionStyle.SNAKE_CASE, styles[NamingConventionRule.EntityKind.CLASS])
  }
}
