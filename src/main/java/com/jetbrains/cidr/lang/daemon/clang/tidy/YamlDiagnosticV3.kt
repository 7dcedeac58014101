/*
 * Extends the V2 diagnostic with a list of source ranges. The ranges are converted to character
 * offsets along with the message and the replacements, then passed to ClangTidyDiagnostic.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import java.util.SortedSet

open class YamlDiagnosticV3 : YamlDiagnosticV2() {
  @JvmField var Ranges: List<Range>? = null

  override fun toClangTidyDiagnostic(byteToCharOffsetMap: Map<String, Map<Int, Int>>): ClangTidyDiagnostic? {
    val replacements = DiagnosticMessage
      ?.Replacements
      ?.map { it.toClangTidyReplacement(byteToCharOffsetMap)!! }
      ?: emptyList()
    val offset = getCharOffset(DiagnosticMessage!!.FilePath!!, DiagnosticMessage!!.FileOffset, byteToCharOffsetMap)
    // A range that converts to null makes the !! throw.
    val ranges = Ranges?.map { it.toClangTidyRange(byteToCharOffsetMap)!! } ?: emptyList()
    return ClangTidyDiagnostic(
      DiagnosticMessage!!.Message!!,
      DiagnosticName!!,
      DiagnosticMessage!!.FilePath!!,
      offset,
      ranges,
      replacements,
      null
    )
  }

  override fun addOffsets(fileToByteOffset: MutableMap<String, SortedSet<Int>>) {
    // The inherited message and replacement offsets come first, then each range's start and end;
    // FileOffset 20 with Length 5 adds 20 and 25.
    super.addOffsets(fileToByteOffset)
    Ranges
      ?.forEach {
        ByteToCharOffsetMapBuilder.addOffset(it.FilePath!!, it.FileOffset, fileToByteOffset)
        ByteToCharOffsetMapBuilder.addOffset(it.FilePath!!, it.FileOffset + it.Length.toInt(), fileToByteOffset)
      }
  }
}
