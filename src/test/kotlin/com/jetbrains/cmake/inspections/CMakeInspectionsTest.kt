package com.jetbrains.cmake.inspections

import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.impl.PsiElementBase
import com.jetbrains.cmake.psi.CMakeArgument
import com.jetbrains.cmake.psi.CMakeCommandArguments
import com.jetbrains.cmake.psi.CMakeElementFactory
import com.jetbrains.cmake.psi.CMakeEndForeachCommand
import com.jetbrains.cmake.psi.CMakeForeachCommand
import com.jetbrains.cmake.psi.CMakeLiteral
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class CMakeInspectionsTest {
  private open class Node(private val text: String?) : PsiElementBase() {
    var parentNode: PsiElement? = null
    val kids = ArrayList<PsiElement>()
    fun <T : Node> add(child: T): T = child.also { it.parentNode = this; kids.add(it) }
    override fun getText() = text
    override fun getParent() = parentNode
    override fun getChildren() = kids.toTypedArray()
  }

  private class Argument(text: String) : Node(text), CMakeArgument {
    override fun getCMakeLiteral(): CMakeLiteral? = null
    override fun isBracketArgument() = false
    override fun isQuotedArgument() = false
    override fun isFunctionName() = false
    override fun isEndFunctionName() = false
    override fun isCommandDefinitionName() = false
    override fun isCMakeTargetDefinitionName() = false
    override fun getName() = text
  }

  private class Arguments : Node(null), CMakeCommandArguments {
    override fun getCMakeArgumentList() = kids.filterIsInstance<CMakeArgument>()
  }

  private class Foreach : Node(null), CMakeForeachCommand {
    override fun getCMakeCommandArguments() = kids.filterIsInstance<Arguments>().firstOrNull()
    override fun getCMakeEndForeachCommand() = kids.filterIsInstance<EndForeach>().firstOrNull()
  }

  private class EndForeach : Node(null), CMakeEndForeachCommand {
    override fun getCMakeCommandArguments() = kids.filterIsInstance<Arguments>().firstOrNull()
  }

  private fun Node.name(name: String) = add(Node(name))
  private fun Node.arguments(vararg values: String) = add(Arguments()).also { a -> values.forEach { a.add(Argument(it)) } }

  /** Visits every element of the file, as the host's inspection pass does. */
  private fun PsiElement.walk(visitor: PsiElementVisitor) {
    accept(visitor)
    generateSequence(firstChild) { it.nextSibling }.forEach { it.walk(visitor) }
  }

  @Test
  fun `deprecated commands are reported with the version that deprecated them`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val file = CMakeElementFactory.createFile(project, "EXEC_PROGRAM(ls)\nexecute_process(COMMAND ls)\n")
    val holder = ProblemsHolder(true)
    file.walk(CMakeDeprecatedCommandsInspection().buildVisitor(holder, true, LocalInspectionToolSession(null)))
    assertEquals(listOf("The command is deprecated since CMake 3.0"), holder.results.map { it.description })
    assertEquals(file.topLevelCommands[0], holder.results.single().element)
  }

  @Test
  fun `an end command must repeat the first argument of its opening command`() {
    val foreach = Foreach().apply { name("foreach"); arguments("i", "RANGE", "3") }
    val matching = foreach.add(EndForeach()).apply { name("endforeach") }.arguments("i")
    val other = Foreach().apply { name("foreach"); arguments("i", "RANGE", "3") }
    val mismatched = other.add(EndForeach()).apply { name("endforeach") }.arguments("j")

    val holder = ProblemsHolder(true)
    val visitor = CMakeMismatchedCommandArgumentsInspection().buildVisitor(holder, true)
    visitor.visitElement(matching)
    visitor.visitElement(mismatched)
    assertEquals(listOf("Arguments do not match the opening command: expected 'i'"), holder.results.map { it.description })
    assertEquals(mismatched, holder.results.single().element)
  }
}
