/*
 * Exercises the vcpkg tool window's Swing pieces inside a started application and project. The
 * search field test edits the text twice in quick succession and expects the delayed callback
 * once, with the trimmed text. The two layout tests install a RepaintManager that records each
 * component queued for layout or painting, and add a content wrap to a parent panel. They let the
 * event queue drain and clear the records, then change the manager's state or triplets and check
 * that the affected component was both laid out and painted. Each test restores the shared
 * RepaintManager in finally.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.toolwindow.components

import com.intellij.idea.startApplication
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.packagemanager.vcpkg.PackageManagerEventListener
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager.VcpkgPackageManagerState
import com.jetbrains.cidr.packagemanager.vcpkg.components.VcpkgPackageManagerContentWrap
import com.jetbrains.cidr.packagemanager.vcpkg.components.packageinfo.VcpkgPackageManagerPackageTripletsInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.RepaintManager
import javax.swing.SwingUtilities

/** The tool window's components: the package search field, and a package manager's content as its state changes. */
class PackageManagerUtilsComponentsTest {
  @Test
  fun quickEditsGiveOneTrimmedQuery() {
    val queries = CopyOnWriteArrayList<String>()
    val done = CountDownLatch(1)
    // The callback fires after typing pauses; here it records the query and releases the latch.
    val field = PackageManagerUtilsComponents.queryWithDelay {
      queries += it
      done.countDown()
    }
    field.text = "zl"
    // This edit replaces the first one before the delay runs out, so only the latest text,
    // trimmed, should be reported.
    field.text = "  zlib "
    assertEquals(true, done.await(30, TimeUnit.SECONDS))
    // Waits past the delay again, so a second, late query would still be caught.
    Thread.sleep(400)
    assertEquals(listOf("zlib"), queries)
  }

  @Test
  fun aStateChangeWhileShownSwapsTheContentAndAsksSwingToLayItOutAndPaintIt(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // What a shown window's RepaintManager is asked for: the components to lay out again, and to paint again.
    val laidOut = ConcurrentHashMap.newKeySet<Component>()
    val painted = ConcurrentHashMap.newKeySet<Component>()
    // Each override calls the default behaviour first and then records the component, so Swing
    // still lays out and paints as usual.
    RepaintManager.setCurrentManager(object : RepaintManager() {
      override fun addInvalidComponent(c: JComponent) = super.addInvalidComponent(c).also { laidOut += c }
      override fun addDirtyRegion(c: JComponent, x: Int, y: Int, w: Int, h: Int) = super.addDirtyRegion(c, x, y, w, h).also { painted += c }
    })
    try {
      val manager = VCPKGPackageManager("main", dir.resolve("vcpkg"))
      // The content in the tool window, showing the start panel.
      val wrap = VcpkgPackageManagerContentWrap(manager, project)
      JPanel(BorderLayout()).add(wrap)
      // An empty invokeAndWait returns only after events already queued on the EDT, such as
      // building the start panel, have run.
      SwingUtilities.invokeAndWait {}
      val start = wrap.components.single()
      // Records from building the start panel are cleared, so only the reaction to the state
      // change is checked.
      laidOut.clear()
      painted.clear()

      manager.state.set(VcpkgPackageManagerState.BROKEN)
      // The new state is announced on the application message bus under the package manager
      // listener topic, which is how the wrap hears of it.
      ApplicationManager.getApplication().messageBus.syncPublisher(PackageManagerEventListener.TOPIC).onPackageManagerChangeState(manager)
      // Lets any reaction the wrap posted to the EDT run before the assertions.
      SwingUtilities.invokeAndWait {}

      // The single child is now a different component: the start panel was swapped out.
      assertTrue(wrap.components.single() != start)
      assertTrue(wrap in laidOut && wrap in painted)
    }
    finally {
      // With null, Swing falls back to a new default RepaintManager.
      RepaintManager.setCurrentManager(null)
    }
  }

  @Test
  fun tripletsTheManagerGainsAreLaidOutAndPaintedInTheShownPackageInfo(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val laidOut = ConcurrentHashMap.newKeySet<Component>()
    val painted = ConcurrentHashMap.newKeySet<Component>()
    RepaintManager.setCurrentManager(object : RepaintManager() {
      override fun addInvalidComponent(c: JComponent) = super.addInvalidComponent(c).also { laidOut += c }
      override fun addDirtyRegion(c: JComponent, x: Int, y: Int, w: Int, h: Int) = super.addDirtyRegion(c, x, y, w, h).also { painted += c }
    })
    try {
      val manager = VCPKGPackageManager("main", dir.resolve("vcpkg"))
      // In the INITIALIZED state the wrap's tree holds the triplets panel that findTriplets must
      // find.
      manager.state.set(VcpkgPackageManagerState.INITIALIZED)
      val wrap = VcpkgPackageManagerContentWrap(manager, project)
      JPanel(BorderLayout()).add(wrap)
      SwingUtilities.invokeAndWait {}
      val triplets = findTriplets(wrap)!!
      laidOut.clear()
      painted.clear()

      // The triplets are set on the EDT and waited for, so any update the panel makes in response
      // has happened before the assertion.
      SwingUtilities.invokeAndWait { manager.triplets.set(listOf("x64-linux", "x64-windows")) }

      assertTrue(triplets in laidOut && triplets in painted)
    }
    finally {
      RepaintManager.setCurrentManager(null)
    }
  }

  /**
   * Depth-first search: each child is either the triplets panel itself or is searched as a
   * container; returns null when no panel is found.
   */
  private fun findTriplets(container: Container): VcpkgPackageManagerPackageTripletsInfo? =
    container.components.firstNotNullOfOrNull { it as? VcpkgPackageManagerPackageTripletsInfo ?: (it as? Container)?.let(::findTriplets) }
}
