/*
 * Builds small fake PSI trees for command calls, a command with a name element and an argument
 * list whose arguments link to their neighbours and parent, and asks CMakeTargetUtils and the
 * argument properties which arguments define or refer to targets. The cases: target_link_libraries
 * takes all but its scope keywords, the TARGETS run of install stops at DESTINATION, add_library
 * with ALIAS defines its first argument and refers to the one after ALIAS, and step targets are
 * named as project-step.
 */
package com.jetbrains.cmake.psi.util

import com.intellij.idea.startApplication
import com.intellij.lang.ASTNode
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.PsiElementBase
import com.intellij.psi.tree.IElementType
import com.jetbrains.cmake.psi.CMakeArgument
import com.jetbrains.cmake.psi.CMakeArgumentImplMixin
import com.jetbrains.cmake.psi.CMakeCommand
import com.jetbrains.cmake.psi.CMakeCommandArguments
import com.jetbrains.cmake.psi.CMakeLiteral
import com.jetbrains.cmake.psi.CMakeTokenTypes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Which arguments of a command call name targets, on small call trees the test builds. */
class CMakeTargetUtilsTest {
  companion object {
    @JvmStatic
    @BeforeAll
    fun start() {
      // Started once, before any tree is built.
      startApplication(emptyList())
    }
  }

  /**
   * The argument mixin is built over this node, which answers only its element type.
   */
  private class Node(private val type: IElementType) : ASTNode {
    override fun getElementType() = type
  }

  /**
   * Stands for the command's name: its text and its parent, the command.
   */
  private class Text(private val source: String, private val owner: PsiElement?) : PsiElementBase() {
    override fun getText() = source
    override fun getParent() = owner
  }

  private class Argument(private val source: String) : CMakeArgumentImplMixin(Node(CMakeTokenTypes.LITERAL)) {
    /**
     * Set by Command after every argument exists, hence lateinit.
     */
    lateinit var arguments: Arguments
    /**
     * Sibling links, null at either end, set by Command so neighbouring arguments can be reached.
     */
    var previous: Argument? = null
    var next: Argument? = null
    /**
     * The literal gives the argument's text and leads back to its argument.
     */
    private val literal = object : PsiElementBase(), CMakeLiteral {
      override fun getText() = this@Argument.source
      override fun getArgument(): CMakeArgument = this@Argument
    }

    override fun getCMakeLiteral(): CMakeLiteral = literal
    override fun getText() = source
    /**
     * The parent chain runs argument, argument list, command.
     */
    override fun getParent(): PsiElement = arguments
    override fun getPrevSibling(): PsiElement? = previous
    override fun getNextSibling(): PsiElement? = next
  }

  private class Arguments(val list: List<Argument>, private val command: PsiElement) : PsiElementBase(), CMakeCommandArguments {
    override fun getCMakeArgumentList(): List<CMakeArgument> = list
    override fun getParent() = command
  }

  /**
   * The command's name is read from its first child, nameElement.
   */
  private class Command(name: String, texts: List<String>) : PsiElementBase(), CMakeCommand {
    private val nameElement = Text(name, this)
    val args = texts.map(::Argument)
    private val arguments = Arguments(args, this)

    init {
      // zipWithNext links each neighbouring pair both ways; the first argument keeps no previous
      // and the last no next.
      args.zipWithNext { a, b -> a.next = b; b.previous = a }
      // Every argument shares the one argument list as parent.
      args.forEach { it.arguments = arguments }
    }

    override fun getFirstChild(): PsiElement = nameElement
    override fun getCMakeCommandArguments(): CMakeCommandArguments = arguments
  }

  /**
   * The texts of the arguments taken as target references, in call order.
   */
  private fun references(name: String, vararg texts: String): List<String> =
    Command(name, texts.toList()).args.filter { it.isCMakeTargetReferenceName }.map { it.text }

  @Test
  fun `target_link_libraries takes every argument but its keywords as a target`() {
    // PRIVATE and PUBLIC are dropped; app, lib and other are all targets.
    assertEquals(listOf("app", "lib", "other"), references("target_link_libraries", "app", "PRIVATE", "lib", "PUBLIC", "other"))
  }

  @Test
  fun `a run of targets after a prefix keyword ends at the command's next keyword`() {
    // TARGETS itself counts as a reference along with a and b; DESTINATION and bin do not.
    assertEquals(listOf("TARGETS", "a", "b"), references("install", "TARGETS", "a", "b", "DESTINATION", "bin"))
  }

  @Test
  fun `an alias defines its first argument and refers to the one after ALIAS`() {
    // The name is uppercase here and is still recognized as add_library.
    val command = Command("ADD_LIBRARY", listOf("core", "ALIAS", "impl"))
    assertTrue(command.args[0].isCMakeTargetDefinitionName)
    assertFalse(command.args[2].isCMakeTargetDefinitionName)
    assertTrue(command.args[2].isCMakeTargetReferenceName)
    assertTrue(CMakeTargetUtils.isTargetAlias(command))
    assertEquals("core", CMakeTargetUtils.getCMakeTargetName(command.args[0]))
  }

  @Test
  fun `step targets are named after their project`() {
    val command = Command("ExternalProject_Add_StepTargets", listOf("proj", "build", "test"))
    // proj names the project and defines no target; each step after it does.
    assertEquals(listOf("build", "test"), CMakeTargetUtils.getTargetDefinitionArguments(command).map { it.text })
    // A step target's name joins the project and the step with a dash: proj and build give
    // proj-build.
    assertEquals("proj-build", CMakeTargetUtils.getCMakeTargetName(command.args[1]))
  }
}
