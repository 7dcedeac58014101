/*
 * Covers CidrWorkspace from several sides. It checks how State is written to and read from XML. It
 * checks how a linked directory becomes the content root. It checks the state changes NotLoaded,
 * then Initializing, then Loaded that the manager publishes. It checks how a linked, loaded
 * workspace turns into a module with content, source and header-search-path entities in the
 * workspace model. The tests need link before load and load before the model update, and they end
 * with unload emptying the initialized list.
 */
package com.jetbrains.cidr.project.workspace

import com.intellij.idea.startApplication
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.jetbrains.cidr.project.workspace.model.HeaderSearchPathsEntity
import org.jdom.Element
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path

class CidrWorkspaceTest {
  /**
   * A minimal workspace whose roots are the content root (or the project path when none is given)
   * and the source files passed in; it also exposes linkWithProject to the other tests.
   */
  internal class TestWorkspace(project: Project, private val sources: List<File>) : CidrWorkspace(project) {
    fun link(dir: Path) = linkWithProject(dir)

    /**
     * The content root is the one argument or falls back to projectPath, so roots info always has
     * exactly one content root.
     */
    override fun collectRootsInfo(contentRoot: File?): OCRootsSynchronizer.RootsInfo =
      createRootsInfo(emptyList(), listOfNotNull(contentRoot ?: projectPath.toFile()), sources)
  }

  @Test
  fun stateIsWrittenWithForwardSlashesAndReadBack() {
    val element = CidrWorkspace.State(File("/work/app"), File("/work"), false).createElement()

    assertEquals("/work/app", element.getAttributeValue("PROJECT_DIR"))
    assertEquals("/work", element.getChild("contentRoot").getAttributeValue("DIR"))
    // False is the default, so the flag is left off the element rather than written as "false".
    assertNull(element.getAttributeValue("IGNORE_OUTSIDE_FILES"))

    val state = CidrWorkspace.State.loadStateElement(element)
    assertEquals(File("/work/app"), state.myProjectDir)
    assertEquals(File("/work"), state.myContentRoot)
    assertFalse(state.myIgnoreFilesOutsideOfProjectRoot)

    // An element with only the flag set gives null directories and reads "true" back into the
    // flag.
    val empty = CidrWorkspace.State.loadStateElement(Element("state").setAttribute("IGNORE_OUTSIDE_FILES", "true"))
    assertNull(empty.myProjectDir)
    assertNull(empty.myContentRoot)
    assertTrue(empty.myIgnoreFilesOutsideOfProjectRoot)
  }

  @Test
  fun contentRootEqualToProjectDirIsNotKept(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val workspace = TestWorkspace(project, emptyList())
    // Before link, the workspace has no linked project.
    assertFalse(workspace.wasLinkedBefore())

    workspace.link(dir)
    // With the linked dir itself as content root, the result is either dir or null meaning "use
    // projectPath"; either way it resolves to dir.
    assertEquals(dir.toFile(), workspace.beforeUpdateContentRoots(dir.toFile()) ?: workspace.projectPath.toFile())
    // A content root equal to the project dir is not stored.
    assertNull(workspace.contentRoot)

    val parent = dir.parent.toFile()
    // The parent of the project dir differs from it, so it is returned and kept in baseState.
    assertEquals(parent, workspace.beforeUpdateContentRoots(parent))
    assertEquals(parent, workspace.baseState.myContentRoot)
  }

  @Test
  fun effectiveContentRootFallsBackToTheLinkedDir(@TempDir dir: Path) {
    startApplication(emptyList())
    val workspace = TestWorkspace((ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir), emptyList())
    workspace.link(dir)
    // No content root was set, so the effective root falls back to the linked dir.
    assertEquals(dir.toFile(), workspace.effectiveContentRoot?.let { VfsUtilCore.virtualToIoFile(it) })
  }

  @Test
  fun workspaceIsReadyOnceItsModelLoadingIsDone(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val workspace = TestWorkspace(project, emptyList())
    val changes = mutableListOf<Pair<CidrWorkspaceState, CidrWorkspaceState>>()
    project.messageBus.connect().subscribe(CidrWorkspaceListener.TOPIC, object : CidrWorkspaceListener {
      override fun workspaceStateChanged(workspace: CidrWorkspace, oldState: CidrWorkspaceState, newState: CidrWorkspaceState,
                                         allWorkspaces: Map<CidrWorkspace, CidrWorkspaceState>) {
        changes += oldState to newState
      }
    })
    val manager = CidrWorkspaceManager.getInstance(project)

    // load fails on an unlinked workspace and publishes nothing, so the recorded changes start
    // only after link.
    assertFalse(workspace.load(true))
    workspace.link(dir)
    assertTrue(workspace.load(true))
    // A successful load only reaches Initializing; models count as loaded once markLoaded is
    // called.
    assertFalse(manager.getModelsLoaded())

    manager.markLoaded(workspace)
    assertTrue(manager.getModelsLoaded())
    assertEquals(listOf(CidrWorkspaceState.NotLoaded to CidrWorkspaceState.Initializing,
                        CidrWorkspaceState.Initializing to CidrWorkspaceState.Loaded), changes)

    // After unload the manager reports NotLoaded for this workspace.
    assertTrue(workspace.unload(true))
    assertEquals(CidrWorkspaceState.NotLoaded, manager.getState(workspace))
  }

  @Test
  fun rootsOfLinkedWorkspaceBecomeTheModulesContentAndSourceRoots(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // The source file must exist on disk with some content, because the test expects its path to
    // come back as a source root.
    val source = dir.resolve("src/main.c").toFile().apply { parentFile.mkdirs(); writeText("int main() {}") }
    val workspace = TestWorkspace(project, listOf(source))
    workspace.link(dir)
    assertTrue(workspace.load(true))
    assertEquals(listOf(workspace), CidrWorkspace.getInitializedWorkspaces(project))

    // Pushes the collected roots into the workspace model before returning, so the snapshot read
    // next already holds the module.
    @Suppress("DEPRECATION")
    workspace.updateContentRootsBlocking()

    val snapshot = WorkspaceModel.getInstance(project).currentSnapshot
    val module = snapshot.entities(ModuleEntity::class.java).single()
    assertEquals(module.name, workspace.module?.name)
    val contentRoot = module.contentRoots.single()
    // The content root is the linked dir, from the fallback in collectRootsInfo.
    assertEquals(VfsUtilCore.pathToUrl(dir.toString()), contentRoot.url.url)
    assertEquals(listOf(VfsUtilCore.pathToUrl(source.path)), contentRoot.sourceRoots.map { it.url.url })
    // The header search paths entity is tied to the same module through its symbolic id.
    assertEquals(module.symbolicId, snapshot.entities(HeaderSearchPathsEntity::class.java).single().moduleId)

    assertTrue(workspace.unload(true))
    assertTrue(CidrWorkspace.getInitializedWorkspaces(project).isEmpty())
  }
}
