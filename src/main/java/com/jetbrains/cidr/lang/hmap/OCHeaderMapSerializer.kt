/*
 * Saves and loads header maps with Kryo. The nested serializer writes each map as an entry count,
 * a case-sensitivity flag and then key/value string pairs, and reads them back in that same order.
 * writeMaps writes a version long ahead of the Kryo data for the whole file-to-map table. readMaps
 * checks that long first and gives null for an empty stream, a version mismatch, or any Kryo or
 * I/O failure, so callers treat all of these as having no cache.
 */
package com.jetbrains.cidr.lang.hmap

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.KryoException
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.symbols.symtable.serialization.FileSymbolTableSerializationVersion
import com.jetbrains.cidr.lang.symbols.symtable.serialization.OCSerializer
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

class OCHeaderMapSerializer : OCSerializer() {

  companion object {
    const val SERIALIZATION_VERSION = 10
  }

  override fun registerSerializers() {
    kryo.addDefaultSerializer(OCHeaderMap::class.java, HeaderMapSerializer)
  }

  private object HeaderMapSerializer : Serializer<OCHeaderMap>() {
    override fun write(kryo: Kryo, output: Output, map: OCHeaderMap) {
      // The count is a variable-length positive int; read consumes the count, the flag and the
      // pairs in exactly this order, so both methods must change together.
      output.writeInt(map.size(), true)
      output.writeBoolean(map.isCaseSensitive)
      map.forEachEntry { key, value ->
        output.writeString(key)
        output.writeString(value)
      }
    }

    override fun read(kryo: Kryo, input: Input, type: Class<out OCHeaderMap>): OCHeaderMap {
      val count = input.readInt(true)
      val isCaseSensitive = input.readBoolean()
      return when {
        // An empty map becomes the shared empty instance and its flag is dropped, but the flag was
        // still read, so the input stays aligned.
        count == 0 -> OCHeaderMap.emptyMap()
        else -> OCMutableHeaderMap.create(count, isCaseSensitive).apply {
          repeat(count) {
            val key = input.readString()
            val value = input.readString()
            put(key, value)
          }
        }
      }
    }
  }

  val mapsSerializer = MapsSerializer(false, true)

  internal fun writeMaps(newMaps: MapsCache, openStream: () -> DataOutputStream?) {
    try {
      openStream()?.use {
        // For a cache that is not a Builder the stream is opened and closed with nothing written,
        // and readMaps then returns null for it.
        val builder = newMaps as? MapsCache.Builder ?: return@use
        it.writeLong(FileSymbolTableSerializationVersion.globalIndicesVersion)
        Output(it).use { output ->
          val maps: Map<VirtualFile, OCHeaderMap?> = builder.map.mapValues { (_, headerMap) -> headerMap.first }
          kryo.writeObjectOrNull(output, maps, mapsSerializer)
        }
      }
    } catch(e: KryoException) {
      LOG.warn(e)
    } catch (e: IOException) {
      LOG.warn(e)
    }
  }

  internal fun readMaps(openStream: () -> DataInputStream?): Map<VirtualFile, OCHeaderMap>? {
    try {
      val stream = openStream() ?: return null
      return stream.use {
        // The version long must match the one written by writeMaps; otherwise the stored data is
        // ignored and null is returned.
        if (it.available() == 0 || it.readLong() != FileSymbolTableSerializationVersion.globalIndicesVersion) {
          return@use null
        }
        val input = Input(it)
        input.use {
          // The cast is unchecked; a result that is not a Map comes back as null.
          @Suppress("UNCHECKED_CAST")
          return kryo.readObjectOrNull(it, Map::class.java, mapsSerializer) as? Map<VirtualFile, OCHeaderMap>
        }
      }
    }
    catch (e: KryoException) {
      LOG.warn(e)
      return null
    }
    catch (e: IOException) {
      LOG.warn(e)
      return null
    }
  }

}
