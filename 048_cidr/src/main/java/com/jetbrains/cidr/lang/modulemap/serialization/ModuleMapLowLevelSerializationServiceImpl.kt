/*
 * Reads and writes module map serialization data through storage streams, with a leading long
 * version number before each payload. Writing puts the given version first and then lets the
 * serializer fill the stream. Reading takes that long, accepts only the bundled-cache or current
 * version, and then hands the stream to the serializer. Both paths close the stream and log
 * failures, which on reads yield null. ProcessCanceledException is rethrown so cancellation still
 * propagates, including when it is the cause of a KryoException on reads.
 */
package com.jetbrains.cidr.lang.modulemap.serialization

import com.esotericsoftware.kryo.KryoException
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.jetbrains.cidr.PluginUtils
import com.jetbrains.cidr.lang.modulemap.ModuleMapLog
import com.jetbrains.cidr.zipcache.CidrZipBackedCache
import com.jetbrains.cidr.zipcache.ZipCacheDownloader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class ModuleMapLowLevelSerializationServiceImpl: ModuleMapLowLevelSerializationService {

  override fun serialize(
    serializer: ModuleMapSerializer,
    pack: ModuleMapSerializationPack,
    version: ModuleMapSerializationVersion) {
    serializeImpl(pack.info.storage.outputStream, version) { serializer.writeSerializationData(this, pack) }
  }

  override fun deserializeProjectData(serializer: ModuleMapSerializer, pack: ModuleMapInitialDeserializationPack): ModuleMapProjectSerializedData? =
    deserializeImpl(pack.info.storage.inputStream) {
      // Project data whose stored hash differs from the pack's hash is discarded as null.
      serializer.readProjectSerializationData(this, pack.info.moduleMapRoot)?.takeIf { it.hash == pack.info.hash }
    }

  override fun deserializeBundledData(serializer: ModuleMapSerializer, pack: ModuleMapInitialDeserializationPack): ModuleMapBundledSerializationData? =
    deserializeImpl(pack.info.bundledStorage.inputStream, isBundled = true) {
      serializer.readBundledSerializationData(this, pack.info.moduleMapRoot)
    }

  // Returns null for an empty stream, an unsupported version or a failed read
  private inline fun <R> deserializeImpl(inputStream: InputStream, isBundled: Boolean = false, deserialization: DataInputStream.() -> R?): R? {
    return DataInputStream(inputStream).use { dis ->
      if (dis.available() == 0) return null
      try {
        if (!checkSerializationVersion(ModuleMapSerializationVersion(dis.readLong()))) return null
        dis.deserialization()
      }
      catch (e: IOException) {
        ModuleMapLog.LOG.warn("Failed to deserialize Module Maps", e)
        null
      }
      catch (e: KryoException) {
        // Cancellation wrapped inside a Kryo failure is rethrown instead of reported.
        if (e.cause is ProcessCanceledException) throw e
        reportKryoException(isBundled, e)
        null
      }
      catch (e: ProcessCanceledException) { throw e }
      catch (e: Throwable) {
        ModuleMapLog.LOG.warn("Failed to deserialize Module Maps", e)
        null
      }
    }
  }

  private fun serializeImpl(outputStream: OutputStream, version: ModuleMapSerializationVersion = ModuleMapSerializationVersion.currentVersion,  serialization: DataOutputStream.() -> Unit) =
    DataOutputStream(outputStream).use { dos ->
      try {
        // The version long must come first, since deserializeImpl reads it before any payload.
        dos.writeLong(version.value)
        dos.serialization()
      }
      catch (e: IOException) {
        ModuleMapLog.LOG.warn("Failed to serialize Module Maps", e)
      }
      catch (e: KryoException) {
        ModuleMapLog.LOG.warn("Failed to serialize Module Maps", e)
      }
      catch (e: ProcessCanceledException) { throw e }
      catch (e: Throwable) {
        ModuleMapLog.LOG.warn("Failed to serialize Module Maps", e)
      }
    }

  private fun reportKryoException(isBundled: Boolean, e: KryoException) {
    // Only bundled data in an internal application where PluginUtils.hasAppCode() holds is
    // escalated to an error that points at the bundled cache; every other case is a warning.
    if (isBundled && ApplicationManager.getApplication().isInternal && PluginUtils.hasAppCode()) {
      val clazz = try {
        // If the cache class is absent or its component is not a CidrZipBackedCache, nothing is
        // logged at all.
        Class.forName("com.jetbrains.cidr.lang.modulemap.serialization.ModuleMapBundledCache")
      } catch (e: ClassNotFoundException) {
        null
      }
      clazz?.let {
        @Suppress("UNCHECKED_CAST")
        val component = ApplicationManager.getApplication().getComponent(clazz) as? CidrZipBackedCache ?: return
        ModuleMapLog.LOG.error(
          """
                  |Failed to deserialize Module Maps.
                  |It's possible, that you have outdated bundled module map cache
                  |${ZipCacheDownloader.downloadCacheMessage(component)}
                  |""".trimMargin(),
          e)
      }
    } else ModuleMapLog.LOG.warn("Failed to deserialize Module Maps", e)
  }

  /**
   * A stored version equal to neither of these two makes deserializeImpl return null.
   */
  private fun checkSerializationVersion(globalIndicesVersion: ModuleMapSerializationVersion): Boolean =
    globalIndicesVersion == ModuleMapSerializationVersion.bundledCacheVersion || globalIndicesVersion == ModuleMapSerializationVersion.currentVersion

}
