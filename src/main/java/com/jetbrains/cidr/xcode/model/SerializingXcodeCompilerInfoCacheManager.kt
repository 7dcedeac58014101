package com.jetbrains.cidr.xcode.model

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.newvfs.FileAttribute
import com.jetbrains.cidr.lang.symbols.symtable.serialization.FileSymbolTableSerializationVersion
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache
import java.io.EOFException
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.TestOnly

class SerializingXcodeCompilerInfoCacheManager(
  val project: Project,
  private val serializationFile: File) : XcodeCompilerInfoCacheManager {

  private val serializer = XcodeCompilerInfoCacheSerializer()

  /**
   * Null until the first getCompilerInfoCache call; reset clears the cache's contents but never
   * this reference.
   */
  private val compilerInfoCache = Ref<XcodeCompilerInfoCache>()

  @TestOnly
  fun getCaches(): Collection<XcodeCompilerInfoCache> {
    return compilerInfoCache.get()?.let { listOf(it) } ?: listOf()
  }

  override fun getCompilerInfoCache(): CompilerInfoCache {
    if (compilerInfoCache.isNull) {
      compilerInfoCache.set(loadCompilerInfoCache(project, serializer, serializationFile))
    }

    return compilerInfoCache.get()
  }

  override fun serializeCache() {
    compilerInfoCache.get()?.let { it.serializeIfDirty(project, serializer, serializationFile) }
  }

  override fun reset() {
    val file = VfsUtil.findFileByIoFile(serializationFile, true)
    // Opening and closing the output stream leaves an empty attribute, so the next load hits EOF
    // on the timestamp read and yields an empty cache.
    if (file != null) getFileAttribute(project).writeAttribute(file).close()

    compilerInfoCache.get()?.reset()
  }

  companion object {
    val LOG = Logger.getInstance("#com.jetbrains.cidr.xcode.model.XcodeCompilerInfoCacheManager")

    @NonNls
    private const val serializationID = "xcode_compiler_info_cache"
    private const val serializationVersion = 4
    private val serializationAttributes = ConcurrentHashMap<String /* project location hash */, FileAttribute>()

    @JvmStatic
    fun XcodeCompilerInfoCache.serializeIfDirty(project: Project,
                                                serializer: XcodeCompilerInfoCacheSerializer,
                                                compilerExecutable: File) {
      val compilerFile = VfsUtil.findFileByIoFile(compilerExecutable, true) ?: return

      // A null result from freeze() means there is nothing to write.
      val map = freeze()
      map ?: return

      val cacheAttribute = getFileAttribute(project)

      cacheAttribute.writeAttribute(compilerFile).use { stream ->
        stream.writeLong(compilerFile.timeStamp)
        stream.writeLong(FileSymbolTableSerializationVersion.globalIndicesVersion)
        serializer.serialize(map, stream)
      }
    }

    @JvmStatic
    fun loadCompilerInfoCache(project: Project,
                              serializer: XcodeCompilerInfoCacheSerializer,
                              compilerExecutable: File): XcodeCompilerInfoCache {
      val infoCache = XcodeCompilerInfoCache()

      try {
        val compilerFile = VfsUtil.findFileByIoFile(compilerExecutable, true) ?: return infoCache
        val cacheAttribute = getFileAttribute(project)

        cacheAttribute.readAttribute(compilerFile)?.use { stream ->
          val timestamp = stream.readLong()
          // Returning from use skips thaw, so a stale timestamp leaves the cache empty.
          if (timestamp != compilerFile.timeStamp) return@use
          val symbolTableVersion = stream.readLong()
          if (symbolTableVersion != FileSymbolTableSerializationVersion.globalIndicesVersion) return@use

          val serializedData = serializer.deserialize(stream)

          // Entries whose key value is empty are dropped before thawing.
          infoCache.thaw(serializedData.filterValues { it.key.value.isNotEmpty() })
        }
      }
      catch (e: EOFException) {
        // No file or the file is broken.
      }
      catch (e: ProcessCanceledException) {
        // Cancellation must propagate rather than be logged like other failures.
        throw e
      }
      catch (e: Throwable) {
        LOG.warn(e)
      }
      return infoCache
    }

    private fun getFileAttribute(project: Project): FileAttribute =
      serializationAttributes.computeIfAbsent(project.locationHash) {
        FileAttribute("$serializationID$it", serializationVersion, false)
      }
  }
}
