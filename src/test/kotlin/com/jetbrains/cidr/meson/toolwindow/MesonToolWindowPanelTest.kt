/*
 * Exercises the Meson tool window: the panel its factory builds, the command tree inside it, and
 * how the panel reacts when the Meson workspace initializes. The first test edits meson.build,
 * runs the refresh action and watches tree model events until the reloaded targets show, then runs
 * a configure command. The second feeds the tree a model state by hand with an old Meson version.
 * The third records what Swing's RepaintManager is asked to do. findTree searches the component
 * hierarchy for the tree wherever the panel nests it.
 */
package com.jetbrains.cidr.meson.toolwindow

import com.intellij.idea.openProject
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Version
import com.intellij.openapi.wm.impl.ToolWindowImpl
import com.intellij.task.TaskRunnerResults
import com.jetbrains.cidr.meson.MesonWorkspace
import com.jetbrains.cidr.meson.actions.MesonRefreshProjectAction
import com.jetbrains.cidr.meson.project.MesonExternalProjectData
import com.jetbrains.cidr.meson.project.MesonModelManager
import com.jetbrains.cidr.meson.project.allTarget
import com.jetbrains.cidr.meson.project.asBuildTarget
import com.jetbrains.cidr.meson.settings.MesonProjectSettings
import com.jetbrains.cidr.meson.toolwindow.tree.MesonCommandsCustomRunCommand
import com.jetbrains.cidr.meson.toolwindow.tree.MesonCommandsTree
import com.jetbrains.cidr.meson.toolwindow.tree.MesonCommandsTreeAction
import com.jetbrains.cidr.project.workspace.CidrWorkspaceListener
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.io.File
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.RepaintManager
import javax.swing.SwingUtilities
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.tree.DefaultMutableTreeNode
import kotlin.io.path.readText
import kotlin.io.path.writeText

class MesonToolWindowPanelTest {
  @Test
  fun refreshReloadsTheProjectAndTheTreeListsItsTargetsAndCommands(@TempDir dir: Path) {
    assumeTrue(System.getenv("PATH").split(File.pathSeparator).any { File(it, "meson").canExecute() }, "meson is not installed")
    dir.resolve("meson.build").writeText("project('tiny', 'c')\nexecutable('app', 'main.c')\n")
    dir.resolve("main.c").writeText("int main(void) { return 0; }\n")
    startApplication(emptyList())
    // openProject links the folder as a Meson project and runs its first reload.
    val project = openProject(dir)
    // The panel as the registered Meson tool window shows it, for a linked project.
    val factory = MesonToolWindowFactory()
    assertTrue(factory.shouldBeAvailable(project))
    // A tool window with the registered id, made directly so that its content can be inspected.
    val toolWindow = ToolWindowImpl(MesonToolWindowFactory.TOOLWINDOW_ID)
    factory.createToolWindowContent(project, toolWindow)
    // The factory adds exactly one content, and its component is the panel.
    val panel = toolWindow.contentManager.contents.single().component as Container

    // Each model state rebuilds the tree on the thread that brings it, and ends, the tree whole, with a structure change:
    // the test reads the tree's nodes there.
    val tree = findTree(panel)!!
    // Each structure change queues a snapshot of the root's children as they stand at that moment.
    val shown = LinkedBlockingQueue<List<DefaultMutableTreeNode>>()
    tree.model.addTreeModelListener(object : TreeModelListener {
      override fun treeStructureChanged(e: TreeModelEvent) =
        shown.put((tree.model.root as DefaultMutableTreeNode).children().toList().map { it as DefaultMutableTreeNode })
      override fun treeNodesChanged(e: TreeModelEvent) {}
      override fun treeNodesInserted(e: TreeModelEvent) {}
      override fun treeNodesRemoved(e: TreeModelEvent) {}
    })
    // A second executable, so the refreshed model differs from the one the first reload brought.
    dir.resolve("meson.build").writeText("project('tiny', 'c')\nexecutable('app', 'main.c')\nexecutable('tool', 'main.c')\n")
    val context = SimpleDataContext.getSimpleContext(mapOf(CommonDataKeys.PROJECT.name to project), null)
    MesonRefreshProjectAction().actionPerformed(AnActionEvent.createFromDataContext("test", null, context))

    var nodes: List<DefaultMutableTreeNode>
    // Takes snapshots until the first command node lists All targets, app and tool, skipping
    // states from before the reload. Each wait lasts up to 60 s, and a timeout ends the test
    // through !!.
    do nodes = shown.poll(60, TimeUnit.SECONDS)!! while (nodes.firstOrNull()?.let(::texts) != listOf("All targets", "app", "tool"))
    // The root's seven command nodes, in this order.
    assertEquals(listOf("Build", "Clean", "Configure", "Release archive", "Install", "Subprojects", "Test"),
                 nodes.map { (it.userObject as MesonCommandsTreeAction).text })

    // The configure nodes run meson configure in the build directory.
    val buildType = nodes[2].getChildAt(2) as DefaultMutableTreeNode
    val release = (buildType.children().toList() as List<DefaultMutableTreeNode>)
      .first { (it.userObject as MesonCommandsTreeAction).text == "release" }.userObject as MesonCommandsCustomRunCommand
    assertEquals("meson configure -Dbuildtype=release", release.description)
    // Runs the command and waits up to 60 ms for its result.
    assertEquals(TaskRunnerResults.SUCCESS, release.run(project).blockingGet(60_000))
    // The build options meson rewrites show buildtype set to release in buildDir, the directory
    // the reload configured.
    assertTrue(dir.resolve("buildDir/meson-info/intro-buildoptions.json").readText()
                 .contains("\"name\": \"buildtype\", \"value\": \"release\""))
  }

  @Test
  fun commandsNewerThanTheProjectsMesonAreShownDisabled(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val profile = MesonProjectSettings.MesonProfile(name = "Debug")
    // A target built by hand; nothing is configured on disk for it.
    val app = MesonExternalProjectData.Target("app", MesonExternalProjectData.Target.Type.Executable, null, emptyList(), "app@exe")
    val tree = MesonCommandsTree(project)

    // The state reports Meson 0.50.0, and commands that need a later Meson are shown disabled
    // rather than hidden.
    tree.updateCurrentTargets(MesonModelManager.State(listOf(app.asBuildTarget(profile, project), allTarget(profile, project)),
                                                      Version(0, 50, 0)))
    // Does nothing itself: it returns once the events queued on the Swing thread before it, such
    // as the tree's rebuild, have run.
    SwingUtilities.invokeAndWait {}

    val root = tree.model.root as DefaultMutableTreeNode
    val enabled = root.children().toList().associate {
      ((it as DefaultMutableTreeNode).userObject as MesonCommandsTreeAction).let { node -> node.text to node.isEnabled }
    }
    // At 0.50.0 only Build and Release archive are disabled.
    assertEquals(mapOf("Build" to false, "Clean" to true, "Configure" to true, "Release archive" to false, "Install" to true,
                       "Subprojects" to true, "Test" to true), enabled)
  }

  @Test
  fun theModelInitializedWhileShownSwapsInThePanelAndAsksSwingToLayItOutAndPaintIt(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // What a shown window's RepaintManager is asked for: the components to lay out again, and to paint again.
    val laidOut = ConcurrentHashMap.newKeySet<Component>()
    val painted = ConcurrentHashMap.newKeySet<Component>()
    // Records each component passed to the manager while still doing the normal work.
    RepaintManager.setCurrentManager(object : RepaintManager() {
      override fun addInvalidComponent(c: JComponent) = super.addInvalidComponent(c).also { laidOut += c }
      override fun addDirtyRegion(c: JComponent, x: Int, y: Int, w: Int, h: Int) = super.addDirtyRegion(c, x, y, w, h).also { painted += c }
    })
    try {
      // The panel in the tool window, showing its placeholder.
      val panel = MesonToolWindowPanel(project)
      // Gives the panel a parent, as a tool window's content has.
      JPanel(BorderLayout()).add(panel)
      // Announces the initialized workspace on the topic the panel listens to, which makes it swap
      // in its tree.
      project.messageBus.syncPublisher(CidrWorkspaceListener.TOPIC).initialized(MesonWorkspace.getInstance(project))
      SwingUtilities.invokeAndWait {}

      assertTrue(findTree(panel) != null)
      // The panel itself has to be queued both for layout and for painting after the swap.
      assertTrue(panel in laidOut && panel in painted)
    }
    finally {
      // Restores a default manager so the recording one does not outlive the test.
      RepaintManager.setCurrentManager(null)
    }
  }

  private fun findTree(container: Container): MesonCommandsTree? =
    container.components.firstNotNullOfOrNull { it as? MesonCommandsTree ?: (it as? Container)?.let(::findTree) }

  private fun texts(node: javax.swing.tree.TreeNode): List<String> =
    node.children().toList().map { ((it as DefaultMutableTreeNode).userObject as MesonCommandsTreeAction).text }
}
