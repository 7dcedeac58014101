/*
 * Walks every element of a parsed file with the visitor of a local inspection and checks the
 * problems recorded in a ProblemsHolder. The deprecated-commands inspection is expected to flag
 * EXEC_PROGRAM but not execute_process; the mismatched-arguments inspection to flag each closing
 * command whose argument differs from what its opening command gives, in file order.
 */
package com.jetbrains.cmake.inspections

import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.cmake.psi.CMakeElementFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class CMakeInspectionsTest {
  /** Visits every element of the file, as the host's inspection pass does. */
  private fun PsiElement.walk(visitor: PsiElementVisitor) {
    accept(visitor)
    // Children are reached through sibling links from the first child, each element before its
    // children, so problems come in text order.
    generateSequence(firstChild) { it.nextSibling }.forEach { it.walk(visitor) }
  }

  @Test
  fun `deprecated commands are reported with the version that deprecated them`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val file = CMakeElementFactory.createFile(project, "EXEC_PROGRAM(ls)\nexecute_process(COMMAND ls)\n")
    val holder = ProblemsHolder(true)
    file.walk(CMakeDeprecatedCommandsInspection().buildVisitor(holder, true, LocalInspectionToolSession(null)))
    // Only EXEC_PROGRAM is reported; execute_process is not deprecated.
    assertEquals(listOf("The command is deprecated since CMake 3.0"), holder.results.map { it.description })
    // The problem is placed on the whole command, not on its name.
    assertEquals(file.topLevelCommands[0], holder.results.single().element)
  }

  @Test
  fun `an end command must repeat the first argument of its opening command, else() and endif() the condition of if()`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val file = CMakeElementFactory.createFile(project, """
      foreach(i RANGE 3)
        message(${'$'}{i})
      endforeach(i)
      FOREACH(j a b)
      endforeach(k)
      if(A)
        function(f x)
        endfunction(g)
      elseif(B)
      else(A)
      endif(C)
      macro()
      endmacro(m)
    """.trimIndent())
    val holder = ProblemsHolder(true)
    file.walk(CMakeMismatchedCommandArgumentsInspection().buildVisitor(holder, true))
    // endforeach(i) matches, FOREACH(j a b) is checked like its lowercase form, elseif(B) is not
    // reported, and macro() has no first argument so endmacro(m) is not reported; the nested
    // endfunction(g) is checked against function(f x).
    assertEquals(listOf("Arguments do not match the opening command: expected 'j'", "Arguments do not match the opening command: expected 'f'",
                        "Arguments do not match the opening command: expected 'A'"), holder.results.map { it.description })
    // Each problem sits on the closing command's argument list, parentheses included.
    assertEquals(listOf("(k)", "(g)", "(C)"), holder.results.map { it.element.text })
  }
}
