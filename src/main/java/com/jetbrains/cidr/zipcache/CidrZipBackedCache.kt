/*
 * Reads cache values out of a zip that the VFS opens as a jar root. At construction, the first
 * existing zip named zipFileName is picked from the resource folders and then the downloaded
 * folder, checked by checkZipIsAcceptable, and stored. getValue maps a key to an entry inside that
 * root and passes it to readValue, and a null root disables the cache. Tests can swap or clear the
 * root, and disposal reruns the normal lookup.
 */
package com.jetbrains.cidr.zipcache

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import java.io.File
import java.nio.file.Path
import kotlin.jvm.JvmField
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.TestOnly

/**
 * Cache that reads values from a zip.
 * One value corresponds to one file/dir stored in the cache.
 * Cache architecture: [myZipCacheRoot] is set to a first zip root in the list [resourcesFolder], then [downloadedFolder].
 * If [myZipCacheRoot] is null, the cache is disabled.
 */
abstract class CidrZipBackedCache<Key, Value, CachingValue>(
  val zipFileName: String?,
  val zipCacheVersion: Int)
{
  /**
   * Volatile because it is written inside invokeAndWait on the dispatch thread and read by
   * getValue, which asserts no thread.
   */
  @Volatile
  private var myZipCacheRoot: VirtualFile? = null

  val zipCacheRoot: VirtualFile? get() = myZipCacheRoot

  /**
   * Runs inside the superclass constructor before any subclass property is initialized, so an
   * overriding checkZipIsAcceptable sees no subclass state. myZipCacheRoot is declared above, so
   * its null initializer cannot overwrite the result.
   */
  init {
    initializeInstalledCache()
  }

  private fun getInstalledCacheRoot(installedCacheParentFolderOverride: String? = null): VirtualFile? {
    if (zipFileName == null) return null

    if (!ApplicationManager.getApplication().isUnitTestMode) {
      ApplicationManager.getApplication().assertIsDispatchThread()
    }

    // An override is the only location. Otherwise Resources comes before the downloaded folder,
    // with the system path searched first in unit test mode, and the first folder holding
    // zipFileName wins.
    val possibleLocations = installedCacheParentFolderOverride?.let { listOf(it) } ?: resourceFolders + downloadedFolder
    val zip = possibleLocations.asSequence().map { File(it, zipFileName) }.firstOrNull { it.exists() } ?: return null
    // The VFS lookup refreshes, so it runs in a write action; a failed lookup or a zip rejected
    // below leaves the cache disabled.
    val zipVirtualFile = ApplicationManager.getApplication().runWriteAction(Computable { getZipVirtualFile(zip) }) ?: return null

    if (!checkZipIsAcceptable(zipVirtualFile)) return null

    return zipVirtualFile
  }

  protected open fun checkZipIsAcceptable(zipVirtualFile: VirtualFile): Boolean {
    return true
  }

  @RequiresWriteLock
  private fun getZipVirtualFile(zip: File): VirtualFile? {
    val zipVF = VfsUtil.findFileByIoFile(zip, true)
    if (zipVF == null) {
      LOG.error("Failed to get virtual file of $zipFileName")
      return null
    }
    val cacheRoot = JarFileSystem.getInstance().getJarRootForLocalFile(zipVF)
    if (cacheRoot == null) {
      LOG.error("Failed to get jar root for $zipFileName")
      return null
    }
    LOG.info("${this::class.java.simpleName} uses zip cache ${cacheRoot.canonicalPath}")
    return cacheRoot
  }

  @get:NonNls
  private val resourceFolders: MutableList<String>
    get() = when {
      when {
        ApplicationManager.getApplication().isUnitTestMode -> true
        else -> false
      } -> mutableListOf<String>().also { result ->
      result.add(PathManager.getSystemPath())
      result.add(resourcesFolder)
    }
      else -> mutableListOf<String>().also { result -> result.add(resourcesFolder) }
    }

  val resourcesFolder: String
    get() = FileUtil.join(PathManager.getHomePath(), "Resources")


  @get:NonNls
  val downloadedFolder: String
    get() = FileUtil.join(PathManager.getSystemPath(), "DownloadedCaches").withVersion()

  /**
   * Blocks the caller until the lookup has run on the dispatch thread, which getInstalledCacheRoot
   * requires outside unit tests.
   */
  fun initializeInstalledCache() {
    ApplicationManager.getApplication().invokeAndWait({
      myZipCacheRoot = getInstalledCacheRoot()
    })
  }

  /**
   * @return the value read from the zip cache, or null if it isn't there
   */
  open fun getValue(key: Key): Value? {
    // Each missing step (root, relative path, or zip entry) yields null. The path gets forward
    // slashes because entries inside the jar root are addressed that way.
    val cacheRoot = zipCacheRoot ?: return null
    return key.let { getRelativePath(it) }?.let {
      cacheRoot.findFileByRelativePath(FileUtil.toSystemIndependentName(it.toString()))
    }?.let {
      readValue(it, key)
    }
  }

  protected abstract fun getRelativePath(key: Key): Path?

  protected abstract fun readValue(dir: VirtualFile, key: Key): Value?

  protected fun String.withVersion() = when (zipCacheVersion) {
    // Version 1 leaves the path unchanged, and any other version adds a subfolder: with version 3,
    // DownloadedCaches becomes DownloadedCaches/3.
    1 -> this
    else -> FileUtil.join(this, zipCacheVersion.toString())
  }

  companion object {
    const val AUTOMATICALLY_DOWNLOAD_KEY = "com.jetbrains.cidr.ZipCacheDownloader.shouldDownload"

    @JvmField // public static
    @Volatile
    var buildingCache: Boolean = false

    val LOG = Logger.getInstance(CidrZipBackedCache::class.java)
  }

  @TestOnly
  open fun getShouldBeTested(): Boolean = true

  @TestOnly // used to override zipCacheRoot in tests
  fun setZipCacheRootInTests(path: String, disposableParent: Disposable) {
    // The restore is registered first, so disposal reruns the normal lookup. Until then, the given
    // folder is the only place searched for zipFileName.
    Disposer.register(disposableParent, ::restoreZipCacheRootInTests)

    ApplicationManager.getApplication().invokeAndWait({
      myZipCacheRoot = getInstalledCacheRoot(path)
    })
  }

  @TestOnly // used in tests to disable zipCacheRoot
  fun disableZipCacheRootInTests(disposableParent: Disposable) {
    Disposer.register(disposableParent, ::restoreZipCacheRootInTests)

    // A null root makes getValue return null until disposal restores it.
    ApplicationManager.getApplication().invokeAndWait({
      myZipCacheRoot = null
    })
  }

  private fun restoreZipCacheRootInTests() {
    initializeInstalledCache()
  }
}
