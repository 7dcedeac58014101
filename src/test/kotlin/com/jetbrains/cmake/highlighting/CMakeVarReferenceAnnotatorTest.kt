package com.jetbrains.cmake.highlighting

import com.intellij.lang.annotation.Annotation
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.psi.impl.PsiElementBase
import com.jetbrains.cmake.psi.CMakeArgument
import com.jetbrains.cmake.psi.CMakeLiteral
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CMakeVarReferenceAnnotatorTest {
  private class Literal(private val text: String, private val offset: Int) : PsiElementBase(), CMakeLiteral {
    override fun getText() = text
    override fun getTextOffset() = offset
    override fun getArgument(): CMakeArgument = throw UnsupportedOperationException()
  }

  private class Argument(private val bracket: Boolean) : PsiElementBase(), CMakeArgument {
    override fun getCMakeLiteral(): CMakeLiteral? = null
    override fun isBracketArgument() = bracket
    override fun isQuotedArgument() = false
    override fun isFunctionName() = false
    override fun isEndFunctionName() = false
    override fun isCommandDefinitionName() = false
    override fun isCMakeTargetDefinitionName() = false
    override fun getName(): String? = null
  }

  private fun annotate(text: String, bracket: Boolean = false): List<Annotation> {
    val result = ArrayList<Annotation>()
    val literal = object : PsiElementBase(), CMakeLiteral {
      override fun getText() = text
      override fun getTextOffset() = 10
      override fun getArgument(): CMakeArgument = Argument(bracket)
    }
    CMakeVarReferenceAnnotator().annotate(literal, object : AnnotationHolder {
      override fun add(annotation: Annotation) {
        result.add(annotation)
      }
    })
    return result
  }

  @Test
  fun `well-formed references give no errors`() {
    assertTrue(annotate("\${A}/\$ENV{HOME}/@B@").isEmpty())
    assertTrue(annotate("plain text").isEmpty())
  }

  @Test
  fun `an unclosed reference is reported with the closer it needs`() {
    val braces = annotate("\${NAME")
    assertEquals(1, braces.size)
    assertEquals("'}' expected to close the variable reference", braces[0].message)
    assertEquals(10, braces[0].startOffset)
    assertEquals(16, braces[0].endOffset)

    val at = annotate("x@NAME")
    assertEquals(listOf("'@' expected to close the variable reference"), at.map { it.message })
  }

  @Test
  fun `bracket arguments are not checked`() {
    assertTrue(annotate("\${NAME", bracket = true).isEmpty())
  }
}
