/*
 * Tests the clangd-backed format provider. It maps a clang-format option map into IDE code style
 * settings and reports whether anything changed. It is offered for C and C++ family file types but
 * not for plain text. It reads a configuration's source path from that configuration's leading
 * comment line.
 */
package com.jetbrains.cidr.lang.daemon.clang.format

import com.intellij.idea.startApplication
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import com.intellij.psi.codeStyle.modifier.TransientCodeStyleSettings
import com.jetbrains.cidr.lang.settings.OCCodeStyleSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Path

class ClangDaemonFormatProviderTest {
  /**
   * A PsiFile proxy that answers null to every call; it serves only as the file behind the
   * transient settings.
   */
  private val file = Proxy.newProxyInstance(PsiFile::class.java.classLoader, arrayOf(PsiFile::class.java)) { _, _, _ -> null } as PsiFile

  @Test
  fun `clang-format options become the code style settings`() {
    startApplication(emptyList())
    val settings = TransientCodeStyleSettings(file)
    // Every value is a string, even numbers and booleans, just as they appear in the clang-format
    // text.
    val options = mapOf<String, Any>("IndentWidth" to "2", "AccessModifierOffset" to "-2", "ColumnLimit" to "0", "UseTab" to "Always",
                                     "AfterFunction" to "true", "NamespaceIndentation" to "All", "BasedOnStyle" to "LLVM")
    val provider = ClangDaemonFormatProvider()

    // true means at least one setting changed.
    assertTrue(provider.applyCollectedSettings(settings, options))
    val oc = settings.getCustomSettings(OCCodeStyleSettings::class.java)
    val common = settings.getCommonSettings(null)
    assertEquals(2, settings.indentOptions.INDENT_SIZE)
    // IndentWidth 2 sets the class, implementation and namespace member indents (namespaces
    // because NamespaceIndentation is All). An AccessModifierOffset of -2 against the member
    // indent of 2 leaves visibility keywords at 0.
    assertEquals(listOf(2, 2, 0, 2), listOf(oc.INDENT_CLASS_MEMBERS, oc.INDENT_IMPLEMENTATION_MEMBERS, oc.INDENT_VISIBILITY_KEYWORDS, oc.INDENT_NAMESPACE_MEMBERS))
    // AfterFunction true puts a function's opening brace on the next line.
    assertEquals(CommonCodeStyleSettings.NEXT_LINE, oc.FUNCTION_BRACE_PLACEMENT)
    // A column limit of 0 means no limit: a wide margin that keeps the line breaks.
    assertEquals(1000, common.RIGHT_MARGIN)
    assertTrue(common.KEEP_LINE_BREAKS)
    // UseTab Always turns on the tab character.
    assertTrue(settings.indentOptions.USE_TAB_CHARACTER)
    // The same options again change nothing.
    assertFalse(provider.applyCollectedSettings(settings, options))
  }

  @Test
  fun `the provider applies to the C and C++ files and not to plain text`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val types = FileTypeManager.getInstance()
    val provider = ClangDaemonFormatProvider()
    // Extensions .c, .cpp, .h, .mm and .cu must each resolve to a file type the provider accepts.
    assertTrue(listOf("c", "cpp", "h", "mm", "cu").all { provider.isApplicable(project, types.getFileTypeByFileName("a.$it")) })
    assertFalse(provider.isApplicable(project, types.getFileTypeByFileName("notes.txt")))
  }

  @Test
  fun `the source of a configuration is read from its first line`() {
    // The path is taken from between the single quotes of the first-line comment; text without
    // that comment gives null.
    assertEquals("/src/.clang-format", ClangDaemonFormatProvider.extractClangFormatSource("# ClangFormatConfigureSource: '/src/.clang-format'\nBasedOnStyle: LLVM\n"))
    assertNull(ClangDaemonFormatProvider.extractClangFormatSource("BasedOnStyle: LLVM\n"))
  }
}
