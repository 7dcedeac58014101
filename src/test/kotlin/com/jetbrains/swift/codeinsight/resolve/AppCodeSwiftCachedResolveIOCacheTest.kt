/*
 * Round-trips the common-names cache of `AppCodeSwiftCachedResolveIOCache`. With `resolve.cache`
 * removed from the cache root, loading gives an empty map. Saving a module-to-name-to-result map
 * creates the file, and loading returns the same names.
 */
package com.jetbrains.swift.codeinsight.resolve

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.swift.codeinsight.resolve.cached.SwiftCachedResolveResult
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class AppCodeSwiftCachedResolveIOCacheTest {
  @Test
  fun `the common names cache is written at the cache root and read back`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(Files.createDirectories(dir.resolve("project")))
    val cache = AppCodeSwiftCachedResolveIOCache()
    // `!!` fails if there is no cache root. The file is deleted first so the empty-load check does
    // not depend on an earlier run.
    val file = Path.of(cache.cacheRootPath!!, "resolve.cache")
    Files.deleteIfExists(file)
    assertEquals(emptyMap<String, Any>(), cache.loadCommonNamesCache(project))

    cache.saveCommonNamesCache(project, mapOf("Foundation" to mapOf("NSObject" to SwiftCachedResolveResult())))
    assertTrue(Files.isRegularFile(file))
    // Only the names under `Foundation` are compared, not the stored results.
    assertEquals(setOf("NSObject"), cache.loadCommonNamesCache(project)["Foundation"]?.keys)
  }
}
