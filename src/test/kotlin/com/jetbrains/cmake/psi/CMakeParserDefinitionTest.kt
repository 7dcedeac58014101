/*
 * Opens real files in a temporary project directory through the PSI manager and checks that they
 * come back as CMakeFile, parsed into commands and typed arguments. One test covers comments,
 * quoted, bracket and unquoted arguments, variable references and parenthesized conditions, and
 * that a .cmake file opens the same way. The other checks that an unterminated call keeps the
 * whole text, the commands before and including it, and one error element.
 */
package com.jetbrains.cmake.psi

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText

/** The CMake files of a loaded project open as CMake: the registered file type and parser definition build their commands. */
class CMakeParserDefinitionTest {
  private fun open(dir: Path, name: String, text: String): CMakeFile {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    dir.resolve(name).writeText(text)
    // The file is written first, then found on disk and parsed; the cast expects the CMake file
    // type for this name.
    return PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(dir.resolve(name))!!) as CMakeFile
  }

  private fun CMakeCommand.values() = cMakeArgumentList!!.map { it.value }

  @Test
  fun `commands are parsed with their quoted, bracket and unquoted arguments, comments and variable references`(@TempDir dir: Path) {
    val file = open(dir, "CMakeLists.txt", "# demo\nproject(demo C)\nadd_executable(app \"src/a b.c\" [=[x]]=] \${EXTRA}) # main\nif((A AND B) OR C)\n")
    assertEquals(listOf("project", "add_executable", "if"), file.topLevelCommands.map { it.name })
    // Destructuring takes the first four arguments; the trailing comment is not among them.
    val (app, quoted, bracket, reference) = file.topLevelCommands[1].cMakeArgumentList!!
    // Values drop quotes and bracket delimiters: [=[x]]=] gives x], since only ]=] closes a
    // bracket opened with one =; the reference keeps its ${...} text.
    assertEquals(listOf("app", "src/a b.c", "x]", "\${EXTRA}"), listOf(app, quoted, bracket, reference).map { it.value })
    assertTrue(quoted.isQuotedArgument && bracket.isBracketArgument && !app.isQuotedArgument && !app.isBracketArgument)
    assertEquals("EXTRA", PsiTreeUtil.findChildOfType(reference, CMakeVariableName::class.java)?.name)
    // The parentheses of the condition are not arguments; only the five words remain.
    assertEquals(listOf("A", "AND", "B", "OR", "C"), file.topLevelCommands[2].values())
    // A file named util.cmake opens as CMake as well.
    assertEquals(listOf("X", "1"), open(dir, "util.cmake", "set(X 1)").topLevelCommands.single().values())
  }

  @Test
  fun `a file with an unterminated parenthesis still opens, with the commands before it and its whole text`(@TempDir dir: Path) {
    val text = "project(demo)\nadd_executable(app main.c\n\n"
    val file = open(dir, "CMakeLists.txt", text)
    // The whole text, trailing blank lines included, stays in the file.
    assertEquals(text, file.text)
    assertEquals(listOf("project", "add_executable"), file.topLevelCommands.map { it.name })
    // Arguments parsed before the missing parenthesis are kept.
    assertEquals(listOf("app", "main.c"), file.topLevelCommands[1].values())
    // the parser's error is an error element that the highlighting shows
    assertEquals(listOf("')' expected"), PsiTreeUtil.findChildrenOfType(file, PsiErrorElement::class.java).map { it.errorDescription })
  }
}
