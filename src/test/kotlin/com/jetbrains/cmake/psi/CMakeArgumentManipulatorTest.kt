/*
 * Builds a fake CMake argument over a light virtual file: a proxy PsiFile that answers only its
 * project and virtual file, and an argument whose text range is given directly.
 * handleContentChange is expected to write the new text into the file's document at the argument's
 * start plus the range inside it, and to throw IncorrectOperationException when the file has no
 * virtual file. The unevaluated value of a quoted literal is expected without its quotes.
 */
package com.jetbrains.cmake.psi

import com.intellij.idea.startApplication
import com.intellij.lang.ASTNode
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.IncorrectOperationException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Path

/** Renaming part of an argument edits the argument's own place in its file's document. */
class CMakeArgumentManipulatorTest {
  /**
   * The mixin is built over this node, which answers only its element type.
   */
  private class Node : ASTNode {
    override fun getElementType() = CMakeTokenTypes.LITERAL
  }

  /**
   * The argument's place in the file comes from range, not from a parsed tree.
   */
  private class Argument(private val file: PsiFile, private val range: TextRange) : CMakeArgumentImplMixin(Node()) {
    override fun getCMakeLiteral(): CMakeLiteral? = null
    override fun getContainingFile() = file
    override fun getProject(): Project = file.project
    override fun getTextRange() = range
  }

  /**
   * Every other method of the proxy returns null.
   */
  private fun psiFile(project: Project, vFile: VirtualFile?) =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiFile::class.java)) { _, m, _ ->
      when (m.name) { "getProject" -> project; "getVirtualFile" -> vFile; else -> null }
    } as PsiFile

  @Test
  fun `the new text replaces the given range inside the argument, and a file without a document is refused`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val vFile = LightVirtualFile("CMakeLists.txt", null as FileType?, "add_executable(app \"src/main.c\")\n")
    // 19 to 31 covers the quoted path with its quotes: add_executable(app is 18 characters, then a
    // space, then 12 quoted characters.
    val argument = Argument(psiFile(project, vFile), TextRange(19, 31))

    // The range is relative to the argument: 5 to 9 is main, after the quote and src/, so the edit
    // falls at 24 to 28 in the document.
    CMakeArgumentManipulator().handleContentChange(argument, TextRange(5, 9), "util")
    assertEquals("add_executable(app \"src/util.c\")\n", FileDocumentManager.getInstance().getDocument(vFile)!!.text)
    assertEquals("src/util.c", CMakeArgumentManipulator.getValueFromCMakeLiteralNoEval("\"src/util.c\""))

    assertThrows(IncorrectOperationException::class.java) {
      // With no virtual file there is no document to edit, and the change is refused.
      CMakeArgumentManipulator().handleContentChange(Argument(psiFile(project, null), TextRange(0, 3)), TextRange(0, 1), "x")
    }
  }
}
