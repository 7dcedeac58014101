/*
 * Checks when OCNewDirAction is visible in the project view popup. The test opens a project, fakes
 * a PsiDirectory with a proxy that compares by identity and offers it through an IdeView. It then
 * updates the action with a data context holding the view, the project and the selected items
 * under the ProjectViewPopup place. The action is expected to be visible only when the selection
 * is exactly one directory.
 */
package com.jetbrains.cidr.actions

import com.intellij.ide.IdeView
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.psi.PsiDirectory
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Path

class OCNewDirActionTest {
  @Test
  fun inTheProjectPaneOnlyASingleSelectedDirectoryOffersNewDirectory(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // equals and hashCode answer by identity, so the directory can be compared and kept in
    // collections, and every other call returns null.
    val directory = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiDirectory::class.java)) { proxy, method, args ->
      when (method.name) {
        "equals" -> proxy === args!![0]
        "hashCode" -> System.identityHashCode(proxy)
        else -> null
      }
    } as PsiDirectory
    val view = object : IdeView {
      override fun getDirectories() = arrayOf(directory)
      override fun getOrChooseDirectory() = directory
    }
    fun visible(vararg selected: Any): Boolean {
      // Context keys are data key names, and the place string marks the event as coming from the
      // project view popup.
      val event = AnActionEvent(SimpleDataContext.getSimpleContext(
        mapOf(LangDataKeys.IDE_VIEW.name to view, CommonDataKeys.PROJECT.name to project,
              PlatformDataKeys.SELECTED_ITEMS.name to arrayOf(*selected)), null), Presentation(), "ProjectViewPopup")
      OCNewDirAction().update(event)
      return event.presentation.isVisible
    }

    assertTrue(visible(directory))
    // Two selected items hide the action, even when both are the same directory.
    assertFalse(visible(directory, directory))
    // A selection that is not a directory hides it too.
    assertFalse(visible("a file"))
  }
}
