/*
 * Caches the environment variables read from a file on a host, keyed by host id and path text, and
 * reuses them until the file's last-modified time differs from the cached one.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.openapi.components.Service
import com.jetbrains.cidr.system.HostMachine
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.APP)
class CachingEnvironmentReaderService {
  private val cache: MutableMap<Pair<String, String>, Pair<FileTime, Map<String, String>>> = ConcurrentHashMap()

  fun readEnvironment(file: String, host: HostMachine): Map<String, String> {
    val path = host.getPath(file)
    val hostToPath = host.hostId to path.toString()
    // Read on every call before the cache is touched, so a missing file throws here.
    val timestamp = Files.getLastModifiedTime(path)
    // re-read the file only when its modification time has changed
    val (_, v) = cache.compute(hostToPath) { _, value ->
      if (value?.first == timestamp) value else timestamp to host.readEnvironmentFile(file)
    }!!
    return v
  }
}
