// Stand-in for the C/C++ language engine's ModuleMapLowLevelSerializationService: the application service that writes and
// reads module-map cache files with the serializer it creates.
package com.jetbrains.cidr.lang.modulemap.serialization

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream

abstract class ModuleMapLowLevelSerializationService {
  abstract fun createSerializer(): ModuleMapSerializer

  /**
   * Writes each pack to the stream given for it (packs without one are skipped): the hash first (the given one, else the
   * pack's own), then the pack.
   */
  fun serialize(indicator: ProgressIndicator,
                packs: List<ModuleMapSerializationPack>,
                hash: Long?,
                outputStream: (ModuleMapSerializationPack) -> OutputStream?,
                parentDisposable: Disposable) {
    val serializer = createSerializer()
    for (pack in packs) {
      indicator.checkCanceled()
      val stream = outputStream(pack) ?: continue
      DataOutputStream(stream).use { dos ->
        dos.writeLong(hash ?: pack.hash)
        serializer.writeModuleMap(dos, pack)
      }
    }
  }

  /**
   * Reads back the packs of the session's roots, from the root's stream, else its prebuilt one; a pack stored under
   * another hash than the root has now is stale and skipped, one stored with hash -1 (bundled) always fits.
   */
  fun deserialize(session: DeserializationSession,
                  inputStream: (HeadersSearchRoot) -> InputStream?,
                  prebuiltInputStream: (HeadersSearchRoot) -> InputStream?,
                  indicator: ProgressIndicator,
                  parentDisposable: Disposable,
                  processor: (ModuleMapSerializationPack) -> Unit) {
    val serializer = createSerializer()
    for (root in session.roots) {
      indicator.checkCanceled()
      val stream = inputStream(root) ?: prebuiltInputStream(root) ?: continue
      DataInputStream(stream).use { dis ->
        val hash = dis.readLong()
        if (hash != -1L && session.getRef(root)?.hash != hash) return@use
        serializer.readModuleMap(dis, root, hash)?.let(processor)
      }
    }
  }

  /** Writes one record of the caller's own layout to the stream and closes it. */
  fun write(outputStream: OutputStream, writer: (DataOutputStream) -> Unit) {
    DataOutputStream(outputStream).use(writer)
  }

  /**
   * Reads one record the caller wrote with [write]: the caller's layout starts with the version it stored, read here;
   * what the reader gets is the rest, and whether it came with the product (never, for a record [write] wrote).
   */
  fun deserialize(inputStream: InputStream, reader: (DataInputStream, Boolean) -> Unit) {
    DataInputStream(inputStream).use { dis ->
      dis.readLong()
      reader(dis, false)
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(): ModuleMapLowLevelSerializationService =
      ApplicationManager.getApplication().getService(ModuleMapLowLevelSerializationService::class.java)
  }
}
