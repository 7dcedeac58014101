package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator

import com.intellij.idea.startApplication
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiFile
import com.intellij.testFramework.LightVirtualFile
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Path

class OCClangdQuickFixTest {
  /**
   * Builds a single-line edit with zero-based line and character positions, as in LSP.
   */
  private fun edit(line: Int, from: Int, to: Int, text: String) = TextEdit(Range(Position(line, from), Position(line, to)), text)

  @Test
  fun appliesTheFixItEditsOfClangdToTheDocument(@TempDir dir: Path) {
    val application = startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val source = LightVirtualFile("a.cpp", null, "int x = 0\nint y = x\n")
    // The replacement is registered on the application, so URL lookup from anywhere finds the
    // light file; every other URL gives null.
    application.registerServiceInstance(VirtualFileManager::class.java, object : VirtualFileManager() {
      override fun findFileByUrl(url: String): VirtualFile? = source.takeIf { url == "file:///a.cpp" }
    })
    // two edits on one line given in text order, and one on another line
    val fixit = CodeAction("insert ';'").apply {
      edit = WorkspaceEdit(mapOf("file:///a.cpp" to listOf(edit(0, 9, 9, ";"), edit(0, 0, 3, "long"), edit(1, 9, 9, ";")),
                                 "file:///gone.cpp" to listOf(edit(0, 0, 0, "x"))))
    }
    val fix = OCClangdQuickFix(fixit)
    val file = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiFile::class.java)) { _, _, _ -> null } as PsiFile

    fix.invoke(project, null, file)

    assertEquals("long x = 0;\nint y = x;\n", FileDocumentManager.getInstance().getDocument(source)!!.text)
    // The fix text is the action title with its first letter capitalized.
    assertEquals("Insert ';'", fix.text)
  }
}
