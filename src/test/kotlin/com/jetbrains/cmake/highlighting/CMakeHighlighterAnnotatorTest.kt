package com.jetbrains.cmake.highlighting

import com.intellij.idea.startApplication
import com.intellij.lang.ASTNode
import com.intellij.lang.annotation.Annotation
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.PsiElementBase
import com.intellij.psi.tree.IElementType
import com.jetbrains.cmake.colors.CMakeHighlightingKeys
import com.jetbrains.cmake.psi.CMakeArgument
import com.jetbrains.cmake.psi.CMakeArgumentImplMixin
import com.jetbrains.cmake.psi.CMakeCommand
import com.jetbrains.cmake.psi.CMakeCommandArguments
import com.jetbrains.cmake.psi.CMakeLiteral
import com.jetbrains.cmake.psi.CMakeTokenTypes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The colors the annotator gives the unquoted arguments of small command calls the test builds. */
class CMakeHighlighterAnnotatorTest {
  companion object {
    @JvmStatic
    @BeforeAll
    fun start() {
      startApplication(emptyList())
    }
  }

  private class Node(private val type: IElementType) : ASTNode {
    override fun getElementType() = type
  }

  private class Argument(private val source: String, private val owner: Arguments) : CMakeArgumentImplMixin(Node(CMakeTokenTypes.LITERAL)) {
    var previous: Argument? = null
    private val literal = object : PsiElementBase(), CMakeLiteral {
      override fun getText() = source
      override fun getNode(): ASTNode = Node(CMakeTokenTypes.LITERAL)
      override fun getArgument(): CMakeArgument = this@Argument
    }

    override fun getCMakeLiteral(): CMakeLiteral = literal
    override fun getFirstChild(): PsiElement = literal
    override fun getText() = source
    override fun getParent(): PsiElement = owner
    override fun getPrevSibling(): PsiElement? = previous
  }

  private class Arguments(private val command: PsiElement) : PsiElementBase(), CMakeCommandArguments {
    val list = ArrayList<Argument>()
    override fun getCMakeArgumentList(): List<CMakeArgument> = list
    override fun getParent() = command
  }

  private class Command(private val name: String, texts: List<String>) : PsiElementBase(), CMakeCommand {
    private val arguments = Arguments(this)

    init {
      texts.forEach { text -> arguments.list.add(Argument(text, arguments).also { it.previous = arguments.list.lastOrNull() }) }
    }

    override fun getFirstChild(): PsiElement = object : PsiElementBase() {
      override fun getText() = name
    }
    override fun getCMakeCommandArguments(): CMakeCommandArguments = arguments
  }

  private val annotator =
    Class.forName("com.jetbrains.cmake.highlighting.CMakeHighlighterAnnotator").getDeclaredConstructor().newInstance() as Annotator

  private fun annotations(annotator: Annotator, name: String, vararg texts: String): List<Annotation?> =
    (Command(name, texts.toList()).cMakeCommandArguments as Arguments).list.map { argument ->
      val annotations = ArrayList<Annotation>()
      annotator.annotate(argument, object : AnnotationHolder {
        override fun add(annotation: Annotation) {
          annotations.add(annotation)
        }
      })
      annotations.singleOrNull()
    }

  private fun colors(name: String, vararg texts: String): List<TextAttributesKey?> =
    annotations(annotator, name, *texts).map { it?.textAttributes }

  @Test
  fun `keywords of the called command and numbers are colored, other values are not`() {
    assertEquals(listOf(null, CMakeHighlightingKeys.TA_ARGUMENT_KEYWORD, null), colors("add_library", "core", "STATIC", "a.c"))
    assertEquals(listOf(CMakeHighlightingKeys.TA_ARGUMENT_KEYWORD, CMakeHighlightingKeys.TA_ARGUMENT_NUMERIC),
                 colors("cmake_minimum_required", "VERSION", "3.10"))
  }

  @Test
  fun `property names after PROPERTIES are colored, their values are not`() {
    assertEquals(listOf(null, CMakeHighlightingKeys.TA_ARGUMENT_KEYWORD, CMakeHighlightingKeys.TA_ARGUMENT_PROPERTY_GENERAL, null),
                 colors("set_target_properties", "app", "PROPERTIES", "OUTPUT_NAME", "tool"))
  }

  @Test
  fun `an executable named like a target CMake defines itself is warned about, in any case`() {
    val warnings = CMakeArgumentWarningAnnotator()
    assertEquals(listOf("Target name 'Clean' is reserved by CMake", null),
                 annotations(warnings, "add_executable", "Clean", "main.c").map { it?.message })
    assertEquals(listOf(null, null), annotations(warnings, "add_executable", "app", "clean.c"))
    assertEquals(listOf(null, null), annotations(warnings, "add_library", "clean", "a.c"))
  }
}
