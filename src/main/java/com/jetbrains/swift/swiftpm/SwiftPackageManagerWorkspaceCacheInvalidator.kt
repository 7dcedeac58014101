/*
 * Invalidation only drops a ".broken" marker file into the workspace cache root, and isInvalidated
 * checks for it. The cache itself goes away only when deleteCaches removes the whole cache root.
 */
package com.jetbrains.swift.swiftpm

import com.intellij.ide.caches.CachesInvalidator
import com.intellij.util.io.createFile
import com.intellij.util.io.delete
import com.intellij.util.io.exists

import org.jetbrains.annotations.NonNls

class SwiftPackageManagerWorkspaceCacheInvalidator : CachesInvalidator() {
  @NonNls
  private val BROKEN_MARKER = ".broken"

  val isInvalidated get() = SwiftPackageManagerWorkspace.cacheRoot.resolve(BROKEN_MARKER).exists()

  override fun invalidateCaches() {
    val file = SwiftPackageManagerWorkspace.cacheRoot.resolve(BROKEN_MARKER)
    if (!file.exists()) {
      file.createFile()
    }
  }

  fun deleteCaches() {
    SwiftPackageManagerWorkspace.cacheRoot.delete()
  }

  companion object {
    /**
     * The !! throws if no such extension is registered.
     */
    val instance get() = EP_NAME.findExtension(SwiftPackageManagerWorkspaceCacheInvalidator::class.java)!!
  }
}
