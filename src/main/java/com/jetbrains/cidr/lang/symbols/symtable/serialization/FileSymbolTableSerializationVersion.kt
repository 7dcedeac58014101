package com.jetbrains.cidr.lang.symbols.symtable.serialization

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.ResettableLazy
import com.intellij.util.resettableLazy
import java.io.File
import java.io.IOException

object FileSymbolTableSerializationVersion {
  private const val SERIALIZATION_INDEX_VERSION: Int = 223

  /**
   * The current version of file symbol serialization.
   *
   * The version also depends on the registered serializer providers: their class names and versions.
   */
  val version: Int
    get() {
      var result: Int = SERIALIZATION_INDEX_VERSION
      for (provider: SerializerProvider in SerializerProvider.EP_NAME.getExtensions()) {
        // Int arithmetic wraps on overflow, and provider order changes the result. With one
        // provider: 223 * 10 + name hash + version.
        result *= 10
        result += provider.javaClass.name.hashCode()
        result += provider.version
      }
      return result
    }

  /**
   * Cached until invalidateCaches resets it.
   */
  private val indicesVersion: ResettableLazy<Long> = resettableLazy { version.toLong() }

  fun invalidateCaches() {
    // The marker is deleted and the cache reset under one lock, so a reader of this object's lock
    // never sees only one of the two done.
    synchronized(this) {
      FileUtil.delete(storageMarker)
      indicesVersion.reset()
    }
  }

  val globalIndicesVersion: Long
    /**
     * A global index version, recomputed after [invalidateCaches].
     */
    @Throws(IOException::class)
    get() = indicesVersion.getValue()

  internal val storageMarker: File
    get() = File(FileUtil.toCanonicalPath(PathManager.getSystemPath()), "symbol.cache.marker")
}
