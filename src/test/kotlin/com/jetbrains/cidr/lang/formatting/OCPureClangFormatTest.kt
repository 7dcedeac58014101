/*
 * Runs the OCPureClangFormat action twice through ActionManager, once with an editor selection and
 * once without. It then checks the ranges the registered external formatter was asked to format.
 * The editor, its selection model and the PSI file are proxies answering by method name.
 * PsiManager is replaced so the action finds that PSI file for main.cpp.
 */
package com.jetbrains.cidr.lang.formatting

import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.codeStyle.ExternalFormatProcessor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path

class OCPureClangFormatTest {
  /**
   * Records every range it is asked to format and returns it. activeForFile returns false, yet the
   * action still calls format, as the expected list shows.
   */
  private class Recorder : ExternalFormatProcessor {
    val ranges = mutableListOf<TextRange>()
    override fun activeForFile(source: PsiFile) = false
    override fun format(source: PsiFile, range: TextRange, canChangeWhiteSpacesOnly: Boolean): TextRange = range.also { ranges += it }
    override fun indent(source: PsiFile, lineStartOffset: Int): String? = null
    override fun getId() = "recorder"
  }

  /**
   * Arguments are ignored: each call is answered from the method name alone, with null for
   * unlisted names.
   */
  private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T

  @Test
  fun `the external formatters get the selection, or the whole file without one`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val text = "int main(){return 0;}\n"
    val file = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve("main.cpp"), text))!!
    (project as ComponentManagerImpl).registerServiceInstance(PsiManager::class.java, object : PsiManager(project) {
      // The file reports the text length, 22 characters for "int main(){return 0;}\n", which sets
      // the whole-file range.
      override fun findFile(file: VirtualFile): PsiFile = proxy { if (it == "getTextLength") text.length else if (it == "getProject") project else null }
    })
    val recorder = Recorder()
    ExtensionsAreaImpl.getInstance().registerExtension(ExternalFormatProcessor.EP_NAME.name, recorder)
    val document = FileDocumentManager.getInstance().getDocument(file)!!

    // With the range 4..10, the selection ends at its last element, 10. With null, hasSelection is
    // false, so the !! branches are never reached.
    for (selection in listOf(4..10, null)) {
      val selectionModel = proxy<SelectionModel> {
        when (it) {
          "hasSelection" -> selection != null
          "getSelectionStart" -> selection!!.first
          "getSelectionEnd" -> selection!!.last
          else -> null
        }
      }
      val editor = proxy<Editor> { if (it == "getDocument") document else if (it == "getSelectionModel") selectionModel else null }
      // The action reads the project and the editor from this data context.
      val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.EDITOR, editor).build()
      ActionManager.getInstance().getAction("OCPureClangFormat")!!.actionPerformed(AnActionEvent.createFromDataContext("test", null, context))
    }
    // The order matches the loop: the selection first, then 0 to the text length for the whole
    // file.
    assertEquals(listOf(TextRange(4, 10), TextRange(0, text.length)), recorder.ranges)
  }
}
