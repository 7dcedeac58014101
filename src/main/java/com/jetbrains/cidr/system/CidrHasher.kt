/*
 * Application-wide cache of file hashes keyed by path. Lookups read the concurrent map first and
 * compute only under a lock on a miss, so a successful hash is computed once per path while hits
 * never block; a failed computation is not cached.
 */
package com.jetbrains.cidr.system

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.cidr.util.computeHash
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.APP)
class CidrHasher {
  private val myHashes = ConcurrentHashMap<Path, String>()

  fun getHash(path: Path): String? {
    myHashes[path]?.let {
      return it
    }
    synchronized(this) {
      // Rechecking under the lock avoids rehashing when another thread stored the hash while this
      // one waited.
      myHashes[path]?.let {
        return it
      }
      try {
        val t0 = System.currentTimeMillis()
        val hash = computeHash(path)
        myHashes.put(path, hash)
        LOG.debug("Computed hash for $path in ${System.currentTimeMillis() - t0} ms")
        return hash
      }
      catch (e: IOException) {
        LOG.warn("Failed to compute hash for $path", e)
        return null
      }
    }
  }

  companion object {
    @JvmField
    val LOG: Logger = Logger.getInstance(CidrHasher::class.java)

    @JvmStatic
    fun getInstance(): CidrHasher = service<CidrHasher>()
  }
}
