/*
 * Checks OCResolveRootAndConfigurationCache when no provider supplies a configuration. Each file
 * is then its own root with a null configuration, and its language kind follows the extension:
 * .cpp gives CPP and .c gives C. A result stays cached as the same instance until it is
 * invalidated. Every fresh computation is announced on OCInclusionContextListener.TOPIC, which a
 * listener records in order.
 */
package com.jetbrains.cidr.lang.preprocessor

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.CLanguageKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class OCResolveRootAndConfigurationCacheTest {
  @Test
  fun aFileIsItsOwnRootUntilInvalidatedAndEachComputationIsAnnounced(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val (source, other) = listOf("root_main.cpp", "root_util.c").map {
      LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve(it), ""))!!
    }
    val announced = mutableListOf<VirtualFile>()
    // The connection is never disposed; the listener only appends each announced file so the final
    // order can be checked.
    project.messageBus.connect().subscribe(OCInclusionContextListener.TOPIC, object : OCInclusionContextListener {
      override fun resolveRootAndActiveConfigurationChanged(file: VirtualFile, rootAndConfiguration: OCResolveRootAndConfiguration) {
        announced += file
      }
    })
    val cache = OCResolveRootAndConfigurationCache.getInstance(project)

    val first = cache.getResolveRootAndActiveConfiguration(source)
    assertEquals(source, first.rootFile)
    assertNull(first.configuration)
    assertEquals(CLanguageKind.CPP, first.kind)
    // A second call must return the identical instance, which shows it came from the cache and
    // triggered no announcement.
    assertSame(first, cache.getResolveRootAndActiveConfiguration(source))
    val otherFirst = cache.getResolveRootAndActiveConfiguration(other)
    assertEquals(CLanguageKind.C, otherFirst.kind)

    // Every entry except the one for source is dropped. Source therefore stays identical, and
    // other is computed again.
    cache.invalidateForAllExcept(source)
    assertSame(first, cache.getResolveRootAndActiveConfiguration(source))
    assertNotSame(otherFirst, cache.getResolveRootAndActiveConfiguration(other))

    cache.invalidateFor(source)
    assertNotSame(first, cache.getResolveRootAndActiveConfiguration(source))
    // The expected trace is: source on its first lookup, other on its first lookup, other after
    // invalidateForAllExcept, and source after invalidateFor. Cached hits add nothing.
    assertEquals(listOf(source, other, other, source), announced)
  }
}
