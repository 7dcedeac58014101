package com.jetbrains.cmake.completion.contributors

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionUtil
import com.intellij.idea.startApplication
import com.intellij.lang.ASTNode
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.PsiElementBase
import com.intellij.psi.tree.IElementType
import com.jetbrains.cmake.psi.CMakeArgumentImplMixin
import com.jetbrains.cmake.psi.CMakeCommand
import com.jetbrains.cmake.psi.CMakeCommandArguments
import com.jetbrains.cmake.psi.CMakeLiteral
import com.jetbrains.cmake.psi.CMakeTokenTypes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The registered CMake completion offers the keywords of a built-in command that start with the typed text, outside quotes. */
class CMakeCompletionContributorTest {
  private class Node(private val type: IElementType) : ASTNode {
    override fun getElementType() = type
  }

  private class Leaf(private val source: String, private val type: IElementType, private val owner: PsiElement) : PsiElementBase() {
    override fun getText() = source
    override fun getNode(): ASTNode = Node(type)
    override fun getParent() = owner
  }

  private class Argument(typed: String, quoted: Boolean, private val owner: PsiElement) : CMakeArgumentImplMixin(Node(CMakeTokenTypes.LITERAL)) {
    val leaf = Leaf(typed + CompletionUtil.DUMMY_IDENTIFIER_TRIMMED, if (quoted) CMakeTokenTypes.QUOTE else CMakeTokenTypes.LITERAL, this)
    override fun getFirstChild(): PsiElement = leaf
    override fun getParent() = owner
    override fun getCMakeLiteral(): CMakeLiteral? = null
  }

  private class Command(name: String) : PsiElementBase(), CMakeCommand {
    private val nameLeaf = Leaf(name, CMakeTokenTypes.LITERAL, this)
    val arguments: CMakeCommandArguments = object : PsiElementBase(), CMakeCommandArguments {
      override fun getCMakeArgumentList() = emptyList<com.jetbrains.cmake.psi.CMakeArgument>()
      override fun getParent() = this@Command
    }

    override fun getFirstChild(): PsiElement = nameLeaf
    override fun getCMakeCommandArguments(): CMakeCommandArguments = arguments
  }

  private fun complete(command: String, typed: String, quoted: Boolean = false): List<String> {
    startApplication(emptyList())
    val contributor = ExtensionPointName.create<CompletionContributor>("com.intellij.completion.contributor")
      .findExtensionOrFail(CMakeCompletionContributor::class.java)
    val position = Argument(typed, quoted, Command(command).arguments).leaf
    val result = CompletionResultSet()
    contributor.fillCompletionVariants(CompletionParameters(position, position), result)
    return result.elements.map { it.lookupString }
  }

  @Test
  fun `keywords of the command are offered by prefix, ignoring case, and none inside quotes`() {
    assertEquals(listOf("SHARED"), complete("ADD_LIBRARY", "sh"))
    assertEquals(emptyList<String>(), complete("add_library", "SH", quoted = true))
    assertEquals(emptyList<String>(), complete("no_such_command", ""))
  }
}
