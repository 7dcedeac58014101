package com.jetbrains.cidr.system

import com.intellij.execution.ExecutionException
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.PathMapper
import com.intellij.util.PathMappingSettings
import com.jetbrains.cidr.system.downloading.Downloader
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

/**
 * The local copy of what was read of a host's file system (header folders, files): each remote path is downloaded
 * once, below [cacheDirectory] under its own path, and found there again, also after a restart, until the cache is
 * invalidated. Canonical forms of remote paths are kept too.
 */
class RemoteFSCache(val cacheDirectory: File,
                    private val pathMapper: PathMapper,
                    private val downloader: Downloader,
                    private val host: HostMachine) {
  private val canonicalPaths = ConcurrentHashMap<String, String>()
  private val downloaded = ConcurrentHashMap<String, String>()

  /** Maps the local copies in the cache to the remote paths they were downloaded from. */
  @Volatile
  var cacheMapper: PathMapper = PathMappingSettings(emptyList())
    private set

  private val invalidationMarker: File
    get() = File(cacheDirectory, INVALIDATED_MARKER)

  /** The canonical remote form of each path (local paths are mapped to the host first), symlinks resolved on the host. */
  fun toCanonicalPathAndResolveSymlink(paths: List<String>): Array<String> {
    val remotePaths = paths.map { pathMapper.convertToRemote(it) }
    val result = Array(paths.size) { canonicalPaths[remotePaths[it]] ?: "" }
    val unresolved = remotePaths.indices.filter { canonicalPaths[remotePaths[it]] == null }
    if (unresolved.isEmpty()) return result

    val resolved = try {
      RemoteHostUtil.resolveSymlink(host, unresolved.map { remotePaths[it] })
    }
    catch (e: ExecutionException) {
      RemoteHostUtil.LOG.warn("Cannot resolve symlinks on ${host.hostId}", e)
      emptyArray()
    }
    // readlink prints nothing for a path that does not resolve, so the lines match the paths only when all resolve;
    // otherwise the paths stay as given and nothing is kept.
    val matches = resolved.size == unresolved.size
    unresolved.forEachIndexed { j, i ->
      if (matches) {
        canonicalPaths[remotePaths[i]] = resolved[j]
        result[i] = resolved[j]
      }
      else {
        result[i] = remotePaths[i]
      }
    }
    return result
  }

  /**
   * The local path of each remote path: the project's own files through the host's mapping, other paths from the
   * cache, downloaded when not there yet. A path that cannot be downloaded stays as given.
   */
  fun resolveAndCache(remotePaths: List<String>): List<String> {
    if (invalidationMarker.exists()) invalidateCache()
    return remotePaths.map { remotePath ->
      when {
        pathMapper.canReplaceRemote(remotePath) -> pathMapper.convertToLocal(remotePath)
        else -> findCached(remotePath) ?: download(remotePath) ?: remotePath
      }
    }
  }

  /** Drops every local copy and kept canonical path now. */
  fun invalidateCache() {
    canonicalPaths.clear()
    downloaded.clear()
    cacheMapper = PathMappingSettings(emptyList())
    FileUtil.delete(cacheDirectory)
  }

  /** Marks the cache to be dropped before it is next used, in this run or a later one. */
  fun markInvalidated() {
    canonicalPaths.clear()
    try {
      Files.createDirectories(cacheDirectory.toPath())
      invalidationMarker.createNewFile()
    }
    catch (e: IOException) {
      RemoteHostUtil.LOG.warn("Cannot mark the cache $cacheDirectory invalid", e)
    }
  }

  private fun findCached(remotePath: String): String? {
    downloaded[remotePath]?.let { if (File(it).exists()) return it }
    val local = File(cacheDirectory, RemoteUtil.suggestLocalPathName(remotePath))
    if (!local.exists()) return null
    remember(remotePath, local.path)
    return local.path
  }

  private fun download(remotePath: String): String? {
    val remote = host.getPath(remotePath)
    if (!Files.exists(remote)) return null
    val localRoot = cacheDirectory.path
    val local = if (Files.isDirectory(remote)) downloader.downloadFolderWithResolvedSymlinks(remotePath, localRoot)
    else downloader.downloadFile(remotePath, localRoot)
    if (local == null || !Files.exists(local)) {
      RemoteHostUtil.LOG.warn("Cannot cache $remotePath of ${host.hostId}")
      return null
    }
    remember(remotePath, local.toString())
    return local.toString()
  }

  @Synchronized
  private fun remember(remotePath: String, localPath: String) {
    downloaded[remotePath] = localPath
    cacheMapper = PathMappingSettings(downloaded.map { (remote, local) -> PathMappingSettings.PathMapping(local, remote) })
  }

  private companion object {
    const val INVALIDATED_MARKER = ".invalidated"
  }
}
