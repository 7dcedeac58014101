/*
 * Turns a YAML byte range into a char range through the byte-to-char map.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

/**
 * A highlighted range of a clang-tidy YAML diagnostic, in bytes.
 */
@Suppress("PropertyName")
class Range {
  @JvmField var FilePath: String? = null
  @JvmField var FileOffset: Int = 0
  @JvmField var Length: Long = 0

  fun toClangTidyRange(byteToCharOffsetMap: Map<String, Map<Int, Int>>): ClangTidyRange? {
    val path = FilePath ?: return null
    val begin = getCharOffset(path, FileOffset, byteToCharOffsetMap)
    // Each end is converted on its own. If bytes 10 and 14 map to chars 10 and 12, the length is
    // 2.
    val end = getCharOffset(path, FileOffset + Length.toInt(), byteToCharOffsetMap)
    return ClangTidyRange(path, begin, end - begin)
  }
}
