package com.jetbrains.cidr.lang.hmap

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

/**
 * Writes the header maps of a project keyed by their files: the entry count, then for each entry the
 * file path and the header map (through the serializer the Kryo instance has for [OCHeaderMap]).
 * A file that no longer exists when read back is dropped with its map.
 *
 * @param keysCanBeNull whether an entry may have no file
 * @param valuesCanBeNull whether an entry may have no header map
 */
class MapsSerializer(private val keysCanBeNull: Boolean,
                     private val valuesCanBeNull: Boolean) : Serializer<Map<VirtualFile?, OCHeaderMap?>>() {

  override fun write(kryo: Kryo, output: Output, maps: Map<VirtualFile?, OCHeaderMap?>) {
    output.writeInt(maps.size, true)
    for ((file, headerMap) in maps) {
      if (file == null && !keysCanBeNull) throw IllegalArgumentException("header map without a file")
      if (headerMap == null && !valuesCanBeNull) throw IllegalArgumentException("no header map for $file")
      output.writeString(file?.path)
      if (valuesCanBeNull) kryo.writeObjectOrNull(output, headerMap, OCHeaderMap::class.java)
      else kryo.writeObject(output, headerMap, kryo.getSerializer(OCHeaderMap::class.java))
    }
  }

  override fun read(kryo: Kryo, input: Input, type: Class<out Map<VirtualFile?, OCHeaderMap?>>): Map<VirtualFile?, OCHeaderMap?> {
    val count = input.readInt(true)
    val result = LinkedHashMap<VirtualFile?, OCHeaderMap?>(count)
    repeat(count) {
      val path = input.readString()
      val headerMap = if (valuesCanBeNull) kryo.readObjectOrNull(input, OCHeaderMap::class.java)
                      else kryo.readObject(input, OCHeaderMap::class.java)
      val file = path?.let { LocalFileSystem.getInstance().findFileByPath(it) }
      if (path == null || file != null) result[file] = headerMap
    }
    return result
  }
}
