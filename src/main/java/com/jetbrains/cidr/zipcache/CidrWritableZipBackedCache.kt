/*
 * Adds a writable directory tree to the zip-backed cache. getValue tries the zip first and then a
 * versioned directory under the system path, while cacheValue writes only into that directory. The
 * directory is created and put into the VFS on the dispatch thread during construction, and in
 * unit test mode a swappable test root is used instead. Each write marks the touched VFS directory
 * dirty.
 */
package com.jetbrains.cidr.zipcache

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.io.IOException
import java.nio.file.Path
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.jetbrains.annotations.TestOnly

/**
 * Common part for all caches where values are described as files/dirs under the cache root
 */
abstract class CidrWritableZipBackedCache<Key, Value, CachingValue>(
  relativeCachePath: String,
  zipFileName: String?,
  zipCacheVersion: Int
) : CidrZipBackedCache<Key, Value, CachingValue>(zipFileName, zipCacheVersion), CoroutineScope {
  /**
   * SupervisorJob keeps one failed child coroutine from cancelling the scope or its other
   * children.
   */
  override val coroutineContext: CoroutineContext = SupervisorJob()

  /**
   * Should behave similar to [getInstalledCacheRoot][CidrZipBackedCache.getInstalledCacheRoot], but doesn't use zip
   */
  private val myCacheRoot = registerRootOnEDT(relativeCachePath.withVersion())

  /**
   * Needs the write lock because refreshAndFindFileByPath can change the VFS; it returns null if
   * the path is still not found or an IOException was logged.
   */
  private fun prepareRoot(path: String): VirtualFile? {
    ApplicationManager.getApplication().assertWriteAccessAllowed()
    try {
      val result = LocalFileSystem.getInstance().refreshAndFindFileByPath(path)
      if (result != null) {
        return result
      }
    }
    catch (error: IOException) {
      LOG.error(error)
    }
    return null
  }

  /**
   * Outside unit tests this must run on the dispatch thread, so construction must too. For
   * example, relative "cache" with zipCacheVersion 2 arrives as "cache/2" and is joined to the
   * system path, while an absolute path is kept as given.
   */
  private fun registerRootOnEDT(relativeOrAbsoluteCachePath: String): VirtualFile? {
    if (!ApplicationManager.getApplication().isUnitTestMode)
      ApplicationManager.getApplication().assertIsDispatchThread()

    val path = when {
      FileUtil.isAbsolute(relativeOrAbsoluteCachePath) -> relativeOrAbsoluteCachePath
      else -> FileUtil.join(PathManager.getSystemPath(), relativeOrAbsoluteCachePath)
    }
    File(path).mkdirs() // create the directory to let the VFS create a virtual file for it
    return WriteAction.computeAndWait<VirtualFile?, Throwable> {
      prepareRoot(path)
    }
  }

  /**
   * Declared after myCacheRoot, so it starts out equal to the already computed production root.
   */
  private var myCacheRootInTests: VirtualFile? = myCacheRoot

  /**
   * A zip hit wins, and the writable directory is read only on a miss.
   */
  public override fun getValue(key: Key): Value? {
    val value = super.getValue(key)
    if (value != null) return value

    val cacheRoot = getCacheDir(key) ?: return null
    return readValue(cacheRoot, key)
  }

  /**
   * The temp root takes effect only through cacheRoot in unit test mode; disposing
   * testRootDisposable deletes it and points back at the production root.
   */
  @TestOnly
  fun setCacheRootToTempDirInTests(testRootDisposable: Disposable) {
    ApplicationManager.getApplication().invokeAndWait {
      val newRoot = FileUtil.createTempDirectory("cidr_test_", null, false)
      myCacheRootInTests = registerRootOnEDT(newRoot.canonicalPath)
    }
    Disposer.register(testRootDisposable) {
      ApplicationManager.getApplication().invokeAndWait {
        myCacheRootInTests?.canonicalPath?.let { FileUtil.delete(File(it)) }
        myCacheRootInTests = myCacheRoot
      }
    }
  }

  val cacheRoot: VirtualFile? get() {
    return when {
      ApplicationManager.getApplication().isUnitTestMode -> myCacheRootInTests
      else -> myCacheRoot
    }
  }

  val cacheRootPath get() = cacheRoot?.toNioPath()

  /**
   * Does not refresh, so only entries the VFS already knows are found.
   */
  private fun getCacheDir(key: Key): VirtualFile? {
    val dir = getPathForCaching(key) ?: return null
    return VfsUtil.findFile(dir, false)
  }

  /**
   * Does nothing if no root is set or getRelativePath returns null for the key.
   */
  fun cacheValue(key: Key, value: CachingValue) {
    return writeValue(key, value)
  }

  protected abstract fun writeValue(dir: Path, key: Key, value: CachingValue)

  private fun writeValue(key: Key, value: CachingValue) {
    val dir = getPathForCaching(key) ?: return
    writeValue(dir, key, value)
    markDirectoryDirty(dir)
  }

  private fun markDirectoryDirty(path: Path) {
    val parent = findExistingVirtualFileParent(path) ?: return
    // VfsUtil.markDirty marks also all children
    VfsUtil.markDirty(true, true, parent)
  }

  // walks down from the cache root while the path parts exist as children
  private fun findExistingVirtualFileParent(path: Path): VirtualFile? {
    // Folds over the name elements of path, starting at cacheRoot. The first element with no
    // matching child ends the walk through a non-local return with the last match, so for elements
    // a, b, c where only a exists, the a directory is returned.
    val cacheRoot = cacheRoot ?: return null
    return path.fold(cacheRoot) { parent, name ->
      parent.findChild(name.toString()) ?: return parent
    }
  }

  /**
   * Resolves against whichever root cacheRootPath gives, which is the test root in unit test mode.
   */
  private fun getPathForCaching(key: Key): Path? {
    val cacheRoot = cacheRootPath ?: return null
    val savedCacheDirRelativePath = getRelativePath(key) ?: return null
    return cacheRoot.resolve(savedCacheDirRelativePath)
  }
}
