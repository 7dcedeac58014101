/*
 * Combines a delegate path mapper with the remote file-system cache's mapper. Local-to-remote
 * conversion tries the delegate first and falls back to the cache. Remote-to-local conversion and
 * its check use only the delegate.
 */
package com.jetbrains.cidr.system

import com.intellij.util.PathMapper

class PathMapperWithRemoteFSCacheLookup(val delegateMapper: PathMapper, private val fsCache: RemoteFSCache) : PathMapper {
  override fun isEmpty(): Boolean {
    return delegateMapper.isEmpty && fsCache.cacheMapper.isEmpty
  }

  override fun canReplaceLocal(localPath: String): Boolean {
    return delegateMapper.canReplaceLocal(localPath) ||
           fsCache.cacheMapper.canReplaceLocal(localPath)
  }

  override fun convertToLocal(remotePath: String): String {
    return delegateMapper.convertToLocal(remotePath)
  }

  override fun canReplaceRemote(remotePath: String): Boolean {
    return delegateMapper.canReplaceRemote(remotePath)
  }

  override fun convertToRemote(localPath: String): String {
    val converted = delegateMapper.convertToRemote(localPath)
    // An unchanged result is taken to mean the delegate has no mapping, so the cache mapper is
    // asked. A delegate mapping a path onto itself also ends up here.
    if (converted == localPath) {
      return fsCache.cacheMapper.convertToRemote(localPath)
    }
    return converted
  }

  /**
   * Each path goes through the single-path conversion, so the cache fallback applies per path and
   * order is kept.
   */
  override fun convertToRemote(paths: MutableCollection<out String>): MutableList<String> {
    return paths.map { convertToRemote(it) }.toMutableList()
  }
}
