/*
 * Reads environment files through an EnvironmentReader and keeps one result per reader, file and
 * parent environment under a single lock. readEnvironment compares the file's modification time
 * with the stored one and rereads only when it changed or is unknown. invalidate drops every entry
 * for a reader and file whatever the parent environment was.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.openapi.components.Service
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.util.NlsSafe
import org.jetbrains.annotations.SystemDependent
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import java.util.Collections
import kotlin.jvm.JvmStatic

/**
 * Caches environment reading for configured toolchains. It stores last environment produced with corresponding modified timestamp of underlying file.
 * Next time environment is requested with the same signature (file, reader, default env) - returned environment if file modified timestamp did not change.
 */
@Service(Service.Level.APP)
class CachingEnvironmentReaderService {

  companion object {
    /**
     * Sentinel meaning "timestamp unknown": any entry stamped with it is reread on each call, so
     * caching only takes effect for existing files when the setting is on.
     */
    private val INVALID_TS = FileTime.fromMillis(0)

    @JvmStatic
    fun invalidate(toolchainName: @NlsSafe String?) {
      val toolchain = CPPToolchains.getInstance().getToolchainByNameOrDefault(toolchainName) ?: return
      // Toolchains without an environment have nothing cached, so invalidation stops here.
      toolchain.getEnvironment() ?: return
      CPPEnvironment(toolchain).invalidateEnvironmentCache()
    }
  }

  private val lock = Any()
  private val cache = HashMap<Triple<EnvironmentReader, @SystemDependent String, Map<String, String>>, Pair<FileTime, Map<String, String>>>()

  fun readEnvironment(file: @SystemDependent String, reader: EnvironmentReader, parentEnvironment: Map<String, String>): Map<String, String> {
    // The key holds an immutable copy, so later changes to the caller's map can't change a stored
    // key's hash; copyOf throws on null keys or values.
    val immutableCopy = java.util.Map.copyOf(parentEnvironment)
    val readerToPath = Triple(reader, file, immutableCopy)
    // Read before taking the lock, so file system access doesn't block other callers.
    val timestamp = getModifiedTime(reader, file)
    return synchronized(lock) {
      return cache.compute(readerToPath) { _, value ->
        if (timestamp == INVALID_TS || value?.first != timestamp) {
          timestamp to Collections.unmodifiableMap(reader.readEnvironmentFile(file, immutableCopy))
        } else value
      }!!.second
    }
  }

  fun invalidate(file: @SystemDependent String, reader: EnvironmentReader) {
    synchronized(lock) {
      // The keys are collected into a list first, so entries are removed without changing the key
      // set while it is being iterated.
      cache.keys.filter { it.first == reader && it.second == file }.forEach { cache.remove(it) }
    }
  }

  private fun getModifiedTime(reader: EnvironmentReader, file: @SystemDependent String): FileTime {
    if (!AdvancedSettings.getBoolean("clion.toolchains.enable.environment.file.cache")) return INVALID_TS
    return if (reader is HostMachineAwareEnvironmentReader) {
      val path = reader.hostMachine.getPath(file)
      if (Files.exists(path)) Files.getLastModifiedTime(path) else INVALID_TS
    } else INVALID_TS
  }
}
