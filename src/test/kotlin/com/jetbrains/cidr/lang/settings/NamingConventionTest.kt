/*
 * Checks naming-convention rules and their use in OCCodeStyleSettings. The first test covers
 * matching and rewriting by prefix and case style. The second covers choosing a rule by entity
 * kind and saving and reloading the rules and header-guard pattern. The third builds and checks
 * header guards from a pattern on a project's settings.
 */
package com.jetbrains.cidr.lang.settings

import com.intellij.application.options.CodeStyle
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.jetbrains.cidr.lang.preprocessor.OCHeaderGuardUtil
import com.jetbrains.cidr.lang.settings.NamingConventionRule.EntityKind
import com.jetbrains.cidr.lang.settings.NamingConventionRule.Specifier
import com.jetbrains.cidr.lang.settings.NamingConventionRule.Visibility
import org.jdom.Element
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class NamingConventionTest {
  /**
   * Builds a rule for any visibility and specifier with an empty suffix.
   */
  private fun rule(kind: EntityKind, prefix: String, style: NamingConventionStyle) =
    NamingConventionRule(kind, Visibility.ANY, Specifier.ANY, prefix, style, "")

  @Test
  fun `a rule checks and rewrites names by prefix and case style`() {
    val field = rule(EntityKind.MEMBER_FIELD, "m_", NamingConventionStyle.SNAKE_CASE)
    assertTrue(field.matches("m_buffer_size"))
    assertFalse(field.matches("bufferSize"))
    // The prefix alone is not a valid name, and applying the rule to it yields an empty string.
    assertFalse(field.matches("m_"))
    // "bufferSize" is split at the case change into buffer_size and gets the m_ prefix.
    assertEquals("m_buffer_size", field.apply("bufferSize"))
    assertEquals("", field.apply("m_"))
    // The run of capitals HTTP stays one word, so the result is MAX_HTTP_SIZE.
    assertEquals("MAX_HTTP_SIZE", NamingConventionStyle.SCREAMING_SNAKE_CASE.apply("maxHTTP_size"))
    // The first letter keeps its case, so read_file gives readFile and Read_FILE gives ReadFile;
    // FILE is lowered to File.
    assertEquals(listOf("readFile", "ReadFile"), listOf("read_file", "Read_FILE").map(NamingConventionStyle.CAMEL_CASE::apply))
  }

  @Test
  fun `the last rule of a kind applies and the rules survive a save and load`() {
    val settings = OCCodeStyleSettings(CodeStyleSettings())
    val macros = rule(EntityKind.MACRO, "", NamingConventionStyle.SCREAMING_SNAKE_CASE)
    // A catch-all rule for every kind, with the suffix "_t".
    val any = NamingConventionRule(EntityKind.ANY, Visibility.ANY, Specifier.ANY, "", NamingConventionStyle.CAMEL_CASE, "_t")
    // The catch-all comes first and the macro rule last. MACRO resolves to the macro rule, while
    // CLASS, which has no rule of its own, gets the catch-all.
    settings.NAMING_CONVENTION_RULES = mutableListOf(any, macros)
    settings.HEADER_GUARD_STYLE_PATTERN = "\${FILE_NAME}_H"
    assertEquals(macros, settings.getNamingConventionRule(EntityKind.MACRO))
    assertEquals(any, settings.getNamingConventionRule(EntityKind.CLASS))

    val root = Element("code_scheme")
    // The settings are written against a fresh default instance and read back into another fresh
    // one. The rules must return in their original order.
    settings.writeExternal(root, OCCodeStyleSettings(CodeStyleSettings()))
    val loaded = OCCodeStyleSettings(CodeStyleSettings())
    loaded.readExternal(root)
    assertEquals(listOf(any, macros), loaded.NAMING_CONVENTION_RULES)
    assertEquals("\${FILE_NAME}_H", loaded.HEADER_GUARD_STYLE_PATTERN)
  }

  @Test
  fun `header guards are built from and checked against the pattern`(@TempDir dir: Path) {
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // The pattern has file-name, extension and UUID parts, so only the start of a built guard is
    // predictable.
    CodeStyle.getSettings(project).getCustomSettings(OCCodeStyleSettings::class.java).HEADER_GUARD_STYLE_PATTERN = "\${FILE_NAME}_\${EXT}_\${UUID}"
    // "my-file.hpp" must become MY_FILE_HPP_: upper-cased, with the dash turned into an
    // underscore.
    assertEquals(true, OCHeaderGuardUtil.buildHeaderGuardName("$dir/my-file.hpp", project).startsWith("MY_FILE_HPP_"))
    assertTrue(OCHeaderGuardUtil.headerGuardMatchesPattern("MY_FILE_HPP_0A1B", "$dir/my-file.hpp", project))
    // The file part differs, so the guard must not match.
    assertFalse(OCHeaderGuardUtil.headerGuardMatchesPattern("OTHER_HPP_0A1B", "$dir/my-file.hpp", project))
  }
}
