/*
 * Checks how CLionExternalBuildManager stores and reloads its external build targets, and which
 * events it publishes when its target list changes. A target holds build configurations, and each
 * configuration holds optional build and clean steps. The steps here are of RecordingType, so they
 * can only be written and read while RecordingProvider is registered. Change events reach
 * subscribers on the project message bus as one batch per assignment of targets. Targets are
 * matched by id, so a target with a new name but an old id counts as a rename.
 */
package com.jetbrains.cidr.cpp.execution.external.build

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import org.jdom.Element
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class CLionExternalBuildManagerTest {
  @Test
  fun storedTargetsLoadBackWithIdsAndConfigurations(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val manager = CLionExternalBuildManager.getInstance(project)
    val debug = CLionExternalBuildConfiguration("Debug", RecordingStep("make all"), RecordingStep("make clean"), "GCC")
    val release = CLionExternalBuildConfiguration("Release", null, null, null)
    // Debug has both steps and a toolchain, while Release has none of them. This lets the round
    // trip cover both the filled and the empty case.
    manager.targets = listOf(CLionExternalBuildTarget("app", project.name, listOf(debug, release), RecordingType))

    RecordingProvider.registered {
      // The saved state is a JDOM Element. A fresh manager loads it, so nothing comes from the
      // first manager's memory.
      val state = manager.state
      val loaded = CLionExternalBuildManager(project).apply { loadState(state) }.targets
      assertEquals(manager.targets, loaded)
      // Debug is the first configuration in the list, and the loaded default is expected to be it,
      // keeping its toolchain "GCC".
      assertEquals("GCC", loaded.single().defaultConfiguration()!!.toolchainName)
      // A step of a type no provider knows is dropped; the rest of the configuration loads.
      state.getChild("target").getChild("configuration").getChild("clean").setAttribute("type", "GONE")
      // The same Element is changed in place and loaded again, so only the clean step's type
      // differs from the first load.
      val reloaded = CLionExternalBuildManager(project).apply { loadState(state) }.targets.single().defaultConfiguration()!!
      assertEquals(RecordingStep("make all") to null, reloaded.build to reloaded.clean)
    }

    // A target without a name is dropped; a configuration without one is called "Default".
    val stored = Element("externalBuild")
      .addContent(Element("target"))
      .addContent(Element("target").setAttribute("name", "lib").setAttribute("id", "not-an-id").addContent(Element("configuration")))
    // The first target element has no name, and the second has an id that cannot be parsed. Only
    // "lib" remains, so a bad id does not stop the target from loading.
    val lib = CLionExternalBuildManager(project).apply { loadState(stored) }.targets.single()
    assertEquals("lib", lib.name)
    assertEquals(listOf("Default"), lib.buildConfigurations.map { it.name })
  }

  @Test
  fun changesArePublishedAsEventsMatchedById(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val received = mutableListOf<List<CLionExternalBuildManagerEvent>>()
    // The listener gets one batch of events per change, and each batch is copied into its own
    // list. An assignment that changes nothing shows up as a missing batch.
    project.messageBus.connect().subscribe(CLionExternalBuildManagerListener.TOPIC, CLionExternalBuildManagerListener { received += it.toList() })
    val manager = CLionExternalBuildManager.getInstance(project)
    val a = CLionExternalBuildTarget("a", project.name, emptyList(), null)
    val b = CLionExternalBuildTarget("b", project.name, emptyList(), null)
    // Going from no targets to two gives one batch with both additions, in list order.
    manager.targets = listOf(a, b)
    // Same targets and same ids in a new order: only the reorder event is expected.
    manager.targets = listOf(b, a)
    // The new target reuses a's id under the name "c", so the manager can match it to a.
    val renamed = CLionExternalBuildTarget("c", project.name, emptyList(), null, a.id)
    manager.targets = listOf(renamed)
    // Assigning an equal list a second time is expected to publish nothing, which is why only
    // three batches appear below.
    manager.targets = listOf(renamed)

    assertEquals(listOf(
      listOf(TargetAdded(a), TargetAdded(b)),
      listOf(TargetsReordered),
      listOf(TargetRemoved(b), TargetRenamed(a, renamed)),
    ), received)
  }
}
