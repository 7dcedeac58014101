/*
 * Holds one clang-tidy diagnostic read into public fields and turns it into a ClangTidyDiagnostic.
 * The other methods dereference these fields with !!, so they depend on the checks in isValid
 * having passed. mapOverlaysToSourceFiles rewrites overlay paths to source paths. addOffsets
 * records, per file, the byte offsets the diagnostic uses. toClangTidyDiagnostic turns byte
 * offsets into character offsets through the byte-to-char map.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.openapi.util.io.FileUtil
import java.io.File
import java.util.SortedSet

open class YamlDiagnosticV2 : YamlDiagnostic() {
  @JvmField var DiagnosticName: String? = null
  @JvmField var DiagnosticMessage: YamlDiagnosticMessage? = null
  @JvmField var Notes: List<Note>? = null

  override fun isValid(): Boolean {
    if (DiagnosticName.isNullOrEmpty()) return false
    if (DiagnosticMessage == null) return false
    if (DiagnosticMessage!!.FilePath.isNullOrEmpty()) return false
    if (DiagnosticMessage!!.Message.isNullOrEmpty()) return false
    if (DiagnosticMessage!!.FileOffset < 0) return false
    // A missing Replacements list is accepted, and an empty one passes too, because all() is true
    // when there are no elements.
    val replacements = DiagnosticMessage!!.Replacements ?: return true
    return replacements.all { it.isValid() }
  }

  /**
   * Any diagnostic whose name starts with clang-diagnostic counts as suppressed.
   */
  override fun isSuppressed(): Boolean = DiagnosticName!!.startsWith("clang-diagnostic")

  override fun appliedToSourceFile(sourceFilePath: String): Boolean = FileUtil.pathsEqual(DiagnosticMessage!!.FilePath, sourceFilePath)

  override fun mapOverlaysToSourceFiles(overlayMapping: OverlayMapping) {
    val diagnosticFile = File(DiagnosticMessage!!.FilePath!!)
    // A path with no overlay mapping keeps its current value.
    if (overlayMapping.hasSourceFile(diagnosticFile)) {
      DiagnosticMessage!!.FilePath = overlayMapping.getSourceFile(diagnosticFile)!!.path
    }
    DiagnosticMessage!!.Replacements?.forEach {
      val replacementFile = File(it.FilePath!!)
      if (overlayMapping.hasSourceFile(replacementFile)) {
        it.FilePath = overlayMapping.getSourceFile(replacementFile)!!.path
      }
    }
  }

  override fun toClangTidyDiagnostic(byteToCharOffsetMap: Map<String, Map<Int, Int>>): ClangTidyDiagnostic? {
    // A replacement that converts to null makes the !! throw rather than being dropped.
    val replacements = DiagnosticMessage
      ?.Replacements
      ?.map { it.toClangTidyReplacement(byteToCharOffsetMap)!! }
      ?: emptyList()
    // FileOffset is a byte offset and is converted through the map for this diagnostic's file.
    val offset = getCharOffset(DiagnosticMessage!!.FilePath!!, DiagnosticMessage!!.FileOffset, byteToCharOffsetMap)
    return ClangTidyDiagnostic(
      DiagnosticMessage!!.Message!!,
      DiagnosticName!!,
      DiagnosticMessage!!.FilePath!!,
      offset,
      emptyList(),
      replacements,
      null
    )
  }

  override fun addOffsets(fileToByteOffset: MutableMap<String, SortedSet<Int>>) {
    ByteToCharOffsetMapBuilder.addOffset(DiagnosticMessage!!.FilePath!!, DiagnosticMessage!!.FileOffset, fileToByteOffset)
    DiagnosticMessage!!
      .Replacements
      ?.forEach {
        ByteToCharOffsetMapBuilder.addOffset(it.FilePath!!, it.Offset, fileToByteOffset)
        // Both ends of each replacement are recorded so both can be converted; offset 10 with
        // length 4 registers 10 and 14.
        ByteToCharOffsetMapBuilder.addOffset(it.FilePath!!, it.Offset + it.Length, fileToByteOffset)
      }
  }
}
