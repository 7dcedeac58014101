/*
 * Works on `PrebuildManager`'s `PrebuildCache` with a proxy resolve configuration as the result
 * key. The first test passes `PrebuildMarkAsDone` to `compute` as a remapping function. It checks
 * that a failed result is replaced by one that waits for the current build, and that a successful
 * result is kept. The second test checks two things. Deleting a header map under a registered
 * intermediates folder bumps the cache's delete tracker, after which `dropOutdatedResults` clears
 * the results. Creating files bumps the manager's new-header tracker once.
 */
package com.jetbrains.swift.codeinsight.highlighting

import com.intellij.idea.startApplication
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Path

class PrebuildManagerTest {
  private fun openProject(dir: Path): Project {
    startApplication(emptyList())
    return (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
  }

  /**
   * Equality and hash code are by identity so the proxy works as a map key; every other call
   * returns null.
   */
  private val configuration = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(OCResolveConfiguration::class.java)) { proxy, method, args ->
    when (method.name) {
      "hashCode" -> System.identityHashCode(proxy)
      "equals" -> proxy === args[0]
      else -> null
    }
  } as OCResolveConfiguration

  @Test
  fun `marking as done waits for the build, keeps a good result and replaces a failed one`(@TempDir dir: Path) {
    val project = openProject(dir)
    val manager = PrebuildManager.getInstance(project)
    val cache = PrebuildManager.PrebuildCache(project, manager.newHeaderTracker)
    val build = CompletableDeferred<Boolean>()
    // The build in progress, not yet completed.
    cache.currentBuildFuture = build
    val failed = CompletableDeferred(false)
    // A finished but failed result that must be replaced.
    cache.results[configuration] = failed

    // `compute` passes the stored failed deferred to `PrebuildMarkAsDone`, which returns a new
    // deferred that is still pending.
    val marked = cache.results.compute(configuration, PrebuildMarkAsDone(cache, manager, configuration))!!
    assertNotSame(failed, marked)
    assertFalse(marked.isCompleted)
    build.complete(false)
    // Once the build completes, the marked result reports true, even though the build future
    // completed with false.
    assertTrue(runBlocking { marked.await() })
    // A second mark finds the stored result and returns that same object.
    assertSame(marked, cache.results.compute(configuration, PrebuildMarkAsDone(cache, manager, configuration)))
  }

  @Test
  fun `a new header or a deleted header map makes the prebuild results stale`(@TempDir dir: Path) {
    val project = openProject(dir)
    val manager = PrebuildManager.getInstance(project)
    val intermediates = File(dir.toFile(), "Intermediates.noindex").apply { mkdirs() }
    val hmap = File(intermediates, "App.hmap").apply { writeText("") }
    val cache = PrebuildManager.PrebuildCache(project, manager.newHeaderTracker)
    // Registered under its intermediates folder, so the listener can map the deleted `.hmap` file
    // to this cache.
    manager.prebuildCaches[intermediates] = cache
    // One successful result, expected to be dropped as stale.
    cache.results[configuration] = CompletableDeferred(true)

    val fileSystem = LocalFileSystem.getInstance()
    val deletes = cache.deleteTracker.modificationCount
    IntermediatesFileListener(XcodeMetaData.getInstance(project), manager, project, OCWorkspace.getInstance(project))
      .before(listOf(VFileDeleteEvent(null, fileSystem.refreshAndFindFileByIoFile(hmap)!!)))
    // One deleted header map raises the count by exactly one.
    assertEquals(deletes + 1, cache.deleteTracker.modificationCount)
    cache.dropOutdatedResults()
    assertTrue(cache.results.isEmpty())

    val headerCount = manager.newHeaderTracker.modificationCount
    // Job tracking lets `waitToComplete` wait for the work the listener starts; it is switched off
    // again afterwards.
    HeaderAddAndRenameListener.setTrackJobs(true)
    val root = fileSystem.refreshAndFindFileByIoFile(dir.toFile())!!
    HeaderAddAndRenameListener(project, manager.newHeaderTracker)
      .after(mutableListOf(VFileCreateEvent(null, root, "Added.h", false), VFileCreateEvent(null, root, "Added.swift", false)))
    runBlocking { HeaderAddAndRenameListener.waitToComplete() }
    HeaderAddAndRenameListener.setTrackJobs(false)
    // A batch holding one header and one Swift file raises the count by exactly one.
    assertEquals(headerCount + 1, manager.newHeaderTracker.modificationCount)
  }
}
