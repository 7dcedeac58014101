package com.jetbrains.cidr.lang.daemon.clang.tidy

/**
 * A fix of a clang-tidy YAML diagnostic: replace Length bytes at byte Offset of FilePath with ReplacementText.
 */
@Suppress("PropertyName")
class YamlReplacement {
  @JvmField var FilePath: String? = null
  @JvmField var Offset: Int = 0
  @JvmField var Length: Int = 0
  @JvmField var ReplacementText: String? = null

  fun isValid(): Boolean = !FilePath.isNullOrEmpty() && Offset >= 0 && Length >= 0

  /**
   * Both ends are converted on their own, since multi-byte characters make the char range shorter than the byte range.
   */
  fun toClangTidyReplacement(byteToCharOffsetMap: Map<String, Map<Int, Int>>): ClangTidyReplacement? {
    val path = FilePath ?: return null
    val begin = getCharOffset(path, Offset, byteToCharOffsetMap)
    val end = getCharOffset(path, Offset + Length, byteToCharOffsetMap)
    return ClangTidyReplacement(path, ReplacementText ?: "", begin, end)
  }
}
