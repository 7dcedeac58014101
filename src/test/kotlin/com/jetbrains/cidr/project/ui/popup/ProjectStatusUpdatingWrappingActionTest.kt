/*
 * Checks that asProjectStatusUpdatingAction keeps the wrapped action's text and skips the wrapped
 * action when the event has no project. It also checks that after the wrapped action runs, the
 * workspaces' current states go out on CidrWorkspaceListener.TOPIC. One events list records both
 * the wrapped action's call and each listener call, so its order shows the announcement comes
 * after the action.
 */
package com.jetbrains.cidr.project.ui.popup

import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspaceListener
import com.jetbrains.cidr.project.workspace.CidrWorkspaceState
import com.jetbrains.cidr.project.workspace.CidrWorkspaceTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ProjectStatusUpdatingWrappingActionTest {
  @Test
  fun `the wrapped action runs only with a project and the workspaces' states are announced after it`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val workspace = CidrWorkspaceTest.TestWorkspace(project, emptyList())
    workspace.link(dir)
    // After load(true), and without markLoaded, the workspace stays Initializing, so the later
    // announcement reports Initializing as both the old and the new state.
    workspace.load(true)
    val events = mutableListOf<String>()
    project.messageBus.connect().subscribe(CidrWorkspaceListener.TOPIC, object : CidrWorkspaceListener {
      override fun workspaceStateChanged(workspace: CidrWorkspace, oldState: CidrWorkspaceState, newState: CidrWorkspaceState,
                                         allWorkspaces: Map<CidrWorkspace, CidrWorkspaceState>) {
        events += "$oldState -> $newState"
      }
    })
    val action = object : AnAction("Reload") {
      override fun actionPerformed(e: AnActionEvent) {
        events += "performed"
      }
    }.asProjectStatusUpdatingAction()
    assertEquals("Reload", action.templateText)

    // A data context with no PROJECT entry: the wrapper must neither run the delegate nor announce
    // anything, so events stays empty.
    action.actionPerformed(AnActionEvent(SimpleDataContext.getSimpleContext(emptyMap<String, Any>(), null), Presentation(), "popup"))
    assertEquals(emptyList<String>(), events)
    // With the project in the context, the delegate adds "performed" first and the state
    // announcement follows it.
    action.actionPerformed(AnActionEvent(SimpleDataContext.getSimpleContext(mapOf(CommonDataKeys.PROJECT.name to project), null), Presentation(), "popup"))
    assertEquals(listOf("performed", "${CidrWorkspaceState.Initializing} -> ${CidrWorkspaceState.Initializing}"), events)
  }
}
