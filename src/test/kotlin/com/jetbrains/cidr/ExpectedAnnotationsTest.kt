/*
 * Checks expectations that createByComment reads from comment text, and the listing of disabled
 * clang warnings. A proxied OCFile and PsiComment answer only the text and the containing file. A
 * plain expectation must be met exactly once: checkAnnotation returns null for a match and a
 * message otherwise, and checkRemaining reports expectations not yet met. A regexp: prefix matches
 * by pattern, and an optional: prefix need not be met.
 */
package com.jetbrains.cidr

import com.intellij.psi.PsiComment
import com.jetbrains.cidr.lang.psi.OCFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

class ExpectedAnnotationsTest {
  private val file = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(OCFile::class.java)) { _, _, _ -> null } as OCFile

  private fun comment(text: String): PsiComment =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiComment::class.java)) { _, m, _ ->
      when (m.name) {
        "getText" -> text
        "getContainingFile" -> file
        else -> null
      }
    } as PsiComment

  @Test
  fun requiredExpectationMatchesOnceAndReportsWhatIsMissing() {
    // The comment marker is stripped, and the rest is the expected message.
    val expected = createByComment(comment("// Unused variable 'x'"))!!
    // Before any match, the unmet message is reported in quotes.
    assertEquals("\"Unused variable 'x'\"", expected.checkRemaining())
    assertNotNull(expected.checkAnnotation("Unused variable 'y'"))
    assertNull(expected.checkAnnotation("Unused variable 'x'"))
    // Once matched, the same message is no longer expected, so a second report gives a message.
    assertNotNull(expected.checkAnnotation("Unused variable 'x'"))
    assertNull(expected.checkRemaining())
  }

  @Test
  fun regexAndOptionalExpectations() {
    val regex = createByComment(comment("/* regexp:Unused .* 'x' */"))!!
    assertNull(regex.checkAnnotation("Unused parameter 'x'"))

    val optional = createByComment(comment("// optional: Value stored is never read"))!!
    assertNull(optional.checkRemaining())
    assertNull(optional.checkAnnotation("Value stored is never read"))
    // A message that no expectation matches is reported as not expected.
    assertEquals("Not expected \"Other\"", optional.checkAnnotation("Other"))

    // A comment holding only whitespace yields no expectation.
    assertNull(createByComment(comment("//   ")))
  }

  @Test
  fun disabledClangWarningsAreReadUpToEachNewline() {
    val text = "// Disable clang warning -Wunused\nint x;\n// Disable clang warning -Wshadow\n"
    // Each warning ends at its newline, and the last one ends at the end of the text even without
    // a newline.
    assertEquals(listOf("-Wunused", "-Wshadow"), TestAnnotationHolder.findDisabledClangWarnings(text, null))
    assertEquals(listOf("-Wunused"), TestAnnotationHolder.findDisabledClangWarnings("// Disable clang warning -Wunused", null))
  }
}
