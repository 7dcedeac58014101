/*
 * Drives CMakeEnterAfterEndCommandHandler.preprocessEnter on parsed text with a minimal editor and
 * a data context that answers only the PSI file, then reads back the result and the caret offset.
 * Default is expected when the caret is at the end of a line holding endif() or else(), and
 * Continue elsewhere; in every shown case the caret stays where it was.
 */
package com.jetbrains.cmake.editor

import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate.Result
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Ref
import com.jetbrains.cmake.psi.CMakeElementFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** Enter after a block-closing command (endif(), else(), ...) at the end of its line re-indents that line first. */
class CMakeEnterAfterEndCommandHandlerTest {
  /** Enter at [caret] of the parsed [text]; the result and the caret after. */
  private fun enter(project: Project, text: String, caret: Int): Pair<Result, Int> {
    val file = CMakeElementFactory.createFile(project, text)
    val document = DocumentImpl(text)
    // Only the document and the project are given to the handler through the editor.
    val editor = object : Editor {
      override fun getDocument(): Document = document
      override fun getProject() = project
    }
    // The caret goes in a Ref so the handler could move it; it is read back after the call.
    val offset = Ref(caret)
    val result = CMakeEnterAfterEndCommandHandler().preprocessEnter(
      file, editor, offset, Ref(0), DataContext { if (it == CommonDataKeys.PSI_FILE.name) file else null }, null)
    return result to offset.get()
  }

  @Test
  fun `Enter at the end of a closing command's line is handled there, elsewhere or after another command it is not`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // Offset 13 is the end of the text: if(A) and its newline are 6 characters and endif() 7 more.
    assertEquals(Result.Default to 13, enter(project, "if(A)\nendif()", 13))
    // Offset 12 is just after else() on the second line, 6 plus 6 characters.
    assertEquals(Result.Default to 12, enter(project, "if(A)\nelse()\nendif()", 12))
    // Offset 10 falls inside the name endif, not at the line's end.
    assertEquals(Result.Continue to 10, enter(project, "if(A)\nendif()", 10))
    // Offset 5 is the end of if(A), a line that opens a block rather than closing one.
    assertEquals(Result.Continue to 5, enter(project, "if(A)\nendif()", 5))
  }
}
