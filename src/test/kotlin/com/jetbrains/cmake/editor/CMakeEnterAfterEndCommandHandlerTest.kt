package com.jetbrains.cmake.editor

import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate.Result
import com.intellij.idea.startApplication
import com.intellij.lang.ASTNode
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.PsiElementBase
import com.intellij.psi.tree.IElementType
import com.jetbrains.cmake.psi.CMakeArgument
import com.jetbrains.cmake.psi.CMakeCommandArguments
import com.jetbrains.cmake.psi.CMakeElementFactory
import com.jetbrains.cmake.psi.CMakeFile
import com.jetbrains.cmake.psi.CMakeTokenTypes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** Enter after a block-closing command (endif(), else(), ...) at the end of its line re-indents that line first. */
class CMakeEnterAfterEndCommandHandlerTest {
  private open class Element(private val type: IElementType, private val parent: PsiElement?, private val text: String = "") : PsiElementBase() {
    override fun getNode(): ASTNode = object : ASTNode {
      override fun getElementType() = type
    }
    override fun getParent() = parent
    override fun getText() = text
  }

  /** Enter at [caret] of "if(A)\nendif()" whose last ")" closes a command of [commandType]; the result and the caret after. */
  private fun enter(project: Project, commandType: IElementType, caret: Int): Pair<Result, Int> {
    val text = "if(A)\nendif()"
    val arguments = object : Element(CMakeTokenTypes.C_MAKE_LITERAL, Element(commandType, null)), CMakeCommandArguments {
      override fun getCMakeArgumentList(): List<CMakeArgument> = emptyList()
    }
    val file = object : CMakeFile by CMakeElementFactory.createFile(project, text) {
      override fun findElementAt(offset: Int): PsiElement? = if (offset == text.length - 1) Element(CMakeTokenTypes.RPAR, arguments, ")") else null
    }
    val document = DocumentImpl(text)
    val editor = object : Editor {
      override fun getDocument(): Document = document
      override fun getProject() = project
    }
    val offset = Ref(caret)
    val result = CMakeEnterAfterEndCommandHandler().preprocessEnter(
      file, editor, offset, Ref(0), DataContext { if (it == CommonDataKeys.PSI_FILE.name) file else null }, null)
    return result to offset.get()
  }

  @Test
  fun `Enter at the end of a closing command's line is handled there, elsewhere or after another command it is not`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    assertEquals(Result.Default to 13, enter(project, CMakeTokenTypes.C_MAKE_END_IF_COMMAND, 13))
    assertEquals(Result.Continue to 10, enter(project, CMakeTokenTypes.C_MAKE_END_IF_COMMAND, 10))
    assertEquals(Result.Continue to 13, enter(project, CMakeTokenTypes.C_MAKE_IF_COMMAND, 13))
  }
}
