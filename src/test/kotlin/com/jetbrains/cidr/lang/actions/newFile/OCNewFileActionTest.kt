/*
 * Checks the product's New File action and shares newFileContext with the other new-file tests.
 * newFileContext gives the PSI directory of a path, together with a data context holding the
 * project and an IDE view limited to that one directory. The first test checks that the action is
 * enabled in the project view popup and that there is no Xcode helper. It then checks the dialog's
 * name validation and file creation in the selected directory. The second test checks that a
 * location typed by hand replaces the selected directory for both the existence check and the
 * target.
 */
package com.jetbrains.cidr.lang.actions.newFile

import com.intellij.ide.IdeView
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.util.ui.FormBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The directory as PSI and the context of the project view's New menu on it. */
internal fun newFileContext(project: Project, dir: Path): Pair<PsiDirectory, DataContext> {
  // The temporary directory was made outside the virtual file system, so it is refreshed before
  // lookup.
  val vDir = LocalFileSystem.getInstance().refreshAndFindFileByPath(dir.toString())!!
  val psiDir = PsiManager.getInstance(project).findDirectory(vDir)!!
  val view = object : IdeView {
    // The view offers exactly this one directory and picks it when asked to choose.
    override fun getDirectories() = arrayOf(psiDir)
    override fun getOrChooseDirectory() = psiDir
    override fun selectElement(element: PsiElement) {}
  }
  // A data context built from string keys, with no parent context.
  return psiDir to SimpleDataContext.getSimpleContext(mapOf(CommonDataKeys.PROJECT.name to project, LangDataKeys.IDE_VIEW.name to view), null)
}

class OCNewFileActionTest {
  @Test
  fun `New File takes a valid name that is not there yet and creates the file in the directory`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    Files.writeString(dir.resolve("main.m"), "")
    val (psiDir, context) = newFileContext(project, dir)
    // The customizer puts the product's action in place of the platform's New File.
    val action = ActionManager.getInstance().getAction("NewFile") as OCNewFileAction
    // The event comes from the project view popup place; update decides enabled state from the
    // context's project and view.
    assertTrue(AnActionEvent(context, Presentation(), "ProjectViewPopup").also { action.update(it) }.presentation.isEnabled)
    // No Xcode project in the context: the generic dialog, with no helper.
    assertNull(OCNewFileActionBase.findHelper(context))

    val peer = action.createDialog("")
    peer.setSelectedDir(psiDir)
    peer.fillGenericControls(FormBuilder.createFormBuilder())
    action.myState = OCNewFileActionBase.DisposableState(project, peer)
    fun accept(name: String): Boolean {
      peer.myNameField.text = name
      return peer.checkCanDoOKAction()
    }
    // A name with a path separator is refused.
    assertFalse(accept("a/b.m"))
    // main.m was written at the start, so the name is already taken.
    assertFalse(accept("main.m"))
    assertTrue(accept("util.m"))
    // Creates util.m in the selected directory, with no data context or parent passed.
    action.createFiles(project, null, null)
    assertTrue(Files.exists(dir.resolve("util.m")))
  }

  @Test
  fun `New File refuses a name that is already in a location typed by hand`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    Files.createDirectories(dir.resolve("src"))
    Files.writeString(dir.resolve("src/util.m"), "int x;")
    val (psiDir, _) = newFileContext(project, dir)
    val action = ActionManager.getInstance().getAction("NewFile") as OCNewFileAction

    val peer = action.createDialog("")
    peer.setSelectedDir(psiDir)
    peer.fillGenericControls(FormBuilder.createFormBuilder())
    // The location field points at src instead of the selected root.
    peer.locationField.text = dir.resolve("src").toString()
    peer.myNameField.text = "util.m"
    // util.m already exists in the typed location, so the name is refused.
    assertFalse(peer.checkCanDoOKAction())
    peer.myNameField.text = "main.m"
    assertTrue(peer.checkCanDoOKAction())
    // After the check, the selected directory follows the typed location.
    assertEquals(dir.resolve("src").toString(), peer.selectedDir!!.virtualFile.path)
    // The refused name left the existing file untouched.
    assertEquals("int x;", Files.readString(dir.resolve("src/util.m")))
  }
}
