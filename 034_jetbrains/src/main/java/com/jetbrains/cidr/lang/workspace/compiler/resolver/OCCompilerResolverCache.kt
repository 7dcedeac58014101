package com.jetbrains.cidr.lang.workspace.compiler.resolver

import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.containers.SLRUMap
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.system.HostMachine
import org.jetbrains.annotations.ApiStatus
import java.nio.file.Path

/**
 * A simple SLRU cache for [OCCompilerResolver].
 *
 * If some file exists under different paths on different hosts, the safest way for making cache entries unique is to
 * use combination of `hostId` and `canonical` file path.
 */
@ApiStatus.Experimental
class OCCompilerResolverCache {
  private val cache = SLRUMap<CacheKey, OCCompilerKind>(50, 50)

  @RequiresBackgroundThread(generateAssertion = false)
  fun getOrResolve(
    project: Project,
    executable: Path,
    environment: CidrToolEnvironment,
  ): OCCompilerKind {
    // Canonicalized so that different paths to the same file share one cache entry. The host key
    // keeps equal paths on different hosts apart.
    val resolvedExecutable = environment.hostMachine.resolveCanonicalPath(executable)
    val key = CacheKey(
      environment.hostMachine.createHostKey(),
      resolvedExecutable
    )
    // The lock is held while resolving, so concurrent callers wait rather than run the same
    // resolution twice.
    synchronized(cache) {
      var result = cache[key]
      if (result == null) {
        // Resolution is given the path as passed in; only the cache key uses the canonical form.
        result = OCCompilerResolver.resolve(project, executable, environment)
        cache.put(key, result)
      }
      return result
    }
  }

  fun invalidate() { synchronized(cache) { cache.clear() } }

  private fun HostMachine.createHostKey() = "$hostId - ${this::class.java.simpleName}"
  private fun HostMachine.resolveCanonicalPath(executable: Path) = executable.toString().let {
    // Falls back to the unchanged path string when canonicalization yields nothing.
    toCanonicalPath(listOf(it), true).firstOrNull() ?: it
  }
}
