/*
 * Stores and loads Swift resolve results on disk, keyed by a SwiftContext. It holds per-file maps
 * of reference results and one project-wide map of common names. Loads go through the base cache's
 * getValue, and readValue deserializes the resolve.cache file found in the key's directory. Saves
 * skip the base write path: the private writeValue writes that file under cacheRoot. Both
 * directions hold the serializer's lock, since its context is set per key with withContext.
 */
package com.jetbrains.swift.codeinsight.resolve

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.CidrZipBackedCache
import com.jetbrains.cidr.xcode.Xcode
import com.jetbrains.swift.SwiftLanguageBundle
import com.jetbrains.swift.codeinsight.resolve.cached.SwiftCachedReferenceResults
import com.jetbrains.swift.codeinsight.resolve.cached.SwiftCachedResolveIOCache
import com.jetbrains.swift.codeinsight.resolve.cached.SwiftCachedResolveResult
import com.jetbrains.swift.codeinsight.resolve.cached.SwiftCachedResolveSerializer
import com.jetbrains.swift.codeinsight.resolve.module.SwiftModuleIOCache
import com.jetbrains.swift.psi.types.SwiftContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * The cache directory and the zip name both embed the Xcode build version and the serializer
 * version, so a change to either selects a different location instead of reading older data.
 */
class AppCodeSwiftCachedResolveIOCache :
  CidrZipBackedCache<SwiftContext, Any, Any>(
    FileUtil.join("ModuleResolveCache", Xcode.getBuildVersionString() + '_' + SwiftCachedResolveSerializer.VERSION),
    "resolve_cache_" + Xcode.getBuildVersionString() + '_' + SwiftCachedResolveSerializer.VERSION + ".zip", 1
  ), SwiftCachedResolveIOCache {

  override val shouldBeTested: Boolean = false
  private val fileName = "resolve.cache"
  private val serializer: SwiftCachedResolveSerializer = SwiftCachedResolveSerializer()

  @NlsContexts.ProgressTitle
  override fun getSavingProgressTitle(): String = SwiftLanguageBundle.message("saving.swift.resolve.cache")

  override fun getRelativePath(key: SwiftContext): String? {
    // A key with no virtual file maps to an empty relative path, so its data sits directly under
    // the cache root.
    val virtualFile = key.virtualFile ?: return ""
    return SwiftModuleIOCache.getInstance().getRelativePathToRoot(virtualFile)
  }

  override fun readValue(dir: VirtualFile, key: SwiftContext): Any? {
    return findFile(dir, fileName)?.let {
      try {
        // The serializer is shared and its context is switched per key, so the lock stops a
        // concurrent read or write from running under another key's context.
        synchronized(serializer) { serializer.withContext(key) { readFromStream(it.getInputStream()) } }
      } catch (e: IOException) {
        // A read failure yields null, the same as having no cached value.
        null
      }
    }
  }

  override fun writeValue(dir: VirtualFile, project: Project, key: SwiftContext, value: Any) {
    // Writes are done only by the private overload below, reached from saveToDisk and
    // saveCommonNamesCache; this override fails if it is called.
    error("Should not be called")
  }

  private fun writeValue(key: SwiftContext, value: Any) {
    synchronized(serializer) {
      // If there is no cache root or the key has no relative path, nothing is written and the call
      // returns without error.
      val fullPathToRoot = FileUtil.join(cacheRoot?.path ?: return, getRelativePath(key) ?: return)
      val baseDir = File(fullPathToRoot)
      baseDir.mkdirs()
      val pdFile = File(baseDir, fileName)
      serializer.withContext(key) { writeToStream(FileOutputStream(pdFile), value) }
    }
  }

  fun saveToDisk(map: Map<Int, SwiftCachedReferenceResults>, file: VirtualFile, project: Project) {
    val context = SwiftContext.of(file, project)
    return writeValue(context, map)
  }

  fun loadFromDisk(project: Project, file: VirtualFile): Map<Int, SwiftCachedReferenceResults> {
    val context = SwiftContext.of(file, project)
    @Suppress("UNCHECKED_CAST")
    return getValue(context) as? Map<Int, SwiftCachedReferenceResults> ?: emptyMap()
  }

  fun saveCommonNamesCache(project: Project, map: Map<String, Map<String, SwiftCachedResolveResult>>) {
    val context = SwiftContext.of(project)
    return writeValue(context, map)
  }

  fun loadCommonNamesCache(project: Project): Map<String, Map<String, SwiftCachedResolveResult>> {
    val context = SwiftContext.of(project)
    @Suppress("UNCHECKED_CAST")
    return getValue(context) as? Map<String, Map<String, SwiftCachedResolveResult>> ?: emptyMap()
  }
}
