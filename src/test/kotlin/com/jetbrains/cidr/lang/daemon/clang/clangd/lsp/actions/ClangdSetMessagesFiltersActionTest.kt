/*
 * Runs the registered ClangdSetMessagesFilters action three times, with the input dialog replaced
 * by one whose reply the test varies. A typed value is stored. A null reply, which stands for a
 * cancelled dialog, keeps the stored filters. An empty string is stored as empty.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.TestInputDialog
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ClangdSetMessagesFiltersActionTest {
  @Test
  fun `the registered filters action stores what is typed, even nothing, and keeps the filters when the dialog is cancelled`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val settings = ClangdSettings.getInstance(project)
    val action = ActionManager.getInstance().getAction("ClangdSetMessagesFilters")!!
    val event = AnActionEvent.createFromDataContext("test", null, SimpleDataContext.getProjectContext(project))
    var answer: String? = "-*,+error"
    // The lambda reads answer on each call, so changing the variable changes the next reply; the
    // dialog returned here is the previous one, which is restored in the finally block.
    val previous = Messages.setTestInputDialog(TestInputDialog { answer })
    try {
      action.actionPerformed(event)
      assertEquals("-*,+error", settings.clangdMessagesFilters)

      // null is the reply of a cancelled dialog.
      answer = null
      action.actionPerformed(event)
      assertEquals("-*,+error", settings.clangdMessagesFilters)

      // An empty reply is not a cancel: it clears the filters.
      answer = ""
      action.actionPerformed(event)
      assertEquals("", settings.clangdMessagesFilters)
    }
    finally {
      Messages.setTestInputDialog(previous)
    }
  }
}
