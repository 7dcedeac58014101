/*
 * Caches the environment that an EnvironmentReader produces for a file, keyed by the reader and
 * the path together. readEnvironment first gets the file's modification time, then atomically
 * either reuses the stored map or re-reads it and stores the new time beside the result.
 * invalidate drops a single entry, and the static invalidate reaches the same cache through a
 * toolchain's CPPEnvironment.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.openapi.components.Service
import com.intellij.openapi.options.advanced.AdvancedSettings
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.APP)
class CachingEnvironmentReaderService {
  /**
   * Value pairs the modification time seen at read time with the environment that was read then.
   */
  private val cache = ConcurrentHashMap<Pair<EnvironmentReader, String>, Pair<FileTime, Map<String, String>>>()

  fun readEnvironment(file: String, reader: EnvironmentReader, parentEnvironment: Map<String, String>): Map<String, String> {
    val readerToPath = reader to file
    val timestamp = getModifiedTime(reader, file)

    // Reuse the cached environment only while the file's modification time is known and unchanged
    return cache.compute(readerToPath) { _, cached ->
      if (cached != null && timestamp != INVALID_TS && cached.first == timestamp) cached
      else timestamp to reader.readEnvironment(file, parentEnvironment)
    }!!.second
  }

  fun invalidate(file: String, reader: EnvironmentReader) {
    cache.remove(reader to file)
  }

  /**
   * Returns INVALID_TS when the advanced setting is off, when the reader cannot resolve paths on
   * its host, or when the file is missing, so every such call re-reads.
   */
  private fun getModifiedTime(reader: EnvironmentReader, file: String) : FileTime =
    if (AdvancedSettings.getBoolean("clion.toolchains.enable.environment.file.cache") && reader is HostMachineAwareEnvironmentReader) {
      val path: Path = reader.hostMachine.getPath(file)
      if (Files.exists(path)) Files.getLastModifiedTime(path) else INVALID_TS
    }
    else {
      INVALID_TS
    }

  companion object {
    /**
     * Sentinel that the compute step in readEnvironment refuses to match, so an entry stored with
     * it is never reused.
     */
    private val INVALID_TS: FileTime = FileTime.fromMillis(0)

    /**
     * Resolves the named toolchain, or the default one when the name is null, and does nothing if
     * there is no toolchain or it has no environment.
     */
    @JvmStatic
    fun invalidate(toolchainName: String?) {
      val toolchains = CPPToolchains.getInstance()
      val toolchain = toolchains.getToolchainByNameOrDefault(toolchainName)
      if (toolchain?.getEnvironment() != null) {
        CPPEnvironment(toolchain).invalidateEnvironmentCache()
      }
    }
  }
}
