package com.jetbrains.cidr.lang.daemon.clang.tidy

import java.util.SortedSet
import java.util.TreeSet

/**
 * Collects, per file, the byte offsets clang-tidy reported, for converting them to char offsets.
 */
class ByteToCharOffsetMapBuilder {
  companion object {
    @JvmStatic
    fun addOffset(filePath: String, byteOffset: Int, fileToByteOffset: MutableMap<String, SortedSet<Int>>) {
      fileToByteOffset.getOrPut(filePath) { TreeSet() }.add(byteOffset)
    }
  }
}
