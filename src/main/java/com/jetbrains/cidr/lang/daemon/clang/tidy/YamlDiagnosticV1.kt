/*
 * Holds one clang-tidy diagnostic in public fields and converts it into a ClangTidyDiagnostic.
 * Call isValid first, because the later methods force-unwrap the path, name and message. Overlay
 * paths are mapped back to real source files first. Byte offsets are then collected with
 * addOffsets, and the resulting byte-to-char map is used by toClangTidyDiagnostic.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.openapi.util.io.FileUtil

import java.io.File
import java.util.SortedSet

import kotlin.jvm.JvmField

@Suppress("PropertyName")
class YamlDiagnosticV1 : YamlDiagnostic() {

  @JvmField
  var Message: String? = null

  @JvmField
  var DiagnosticName: String? = null

  @JvmField
  var FilePath: String? = null

  @JvmField
  var FileOffset = 0

  @JvmField
  var Replacements: List<YamlReplacement>? = null

  @JvmField
  var Notes: List<Note>? = null

  override fun isValid(): Boolean {
    // Name, path and message must be non-empty and the offset non-negative. A missing Replacements
    // list counts as valid, but any invalid replacement rejects the whole diagnostic.
    if (DiagnosticName.isNullOrEmpty() || FilePath.isNullOrEmpty() || Message.isNullOrEmpty() || FileOffset < 0) {
      return false
    }
    return Replacements?.all { it.isValid() } ?: true
  }

  override fun isSuppressed(): Boolean {
    // Diagnostics whose name starts with "clang-diagnostic" are reported as suppressed.
    return DiagnosticName!!.startsWith("clang-diagnostic")
  }

  override fun appliedToSourceFile(sourceFilePath: String): Boolean {
    return FileUtil.pathsEqual(FilePath, sourceFilePath)
  }

  override fun mapOverlaysToSourceFiles(overlayMapping: OverlayMapping) {
    val diagnosticFile = File(FilePath!!)

    // Paths without an overlay entry stay unchanged. The diagnostic path and each replacement path
    // are mapped separately.
    if (overlayMapping.hasSourceFile(diagnosticFile)) {
      val sourceFile = overlayMapping.getSourceFile(diagnosticFile)!!
      FilePath = sourceFile.path
    }

    Replacements?.forEach {
      val replacementFile = File(it.FilePath!!)
      if (overlayMapping.hasSourceFile(replacementFile)) {
        val sourceFile = overlayMapping.getSourceFile(replacementFile)!!
        it.FilePath = sourceFile.path
      }
    }
  }

  override fun toClangTidyDiagnostic(byteToCharOffsetMap: Map<String, Map<Int, Int>>): ClangTidyDiagnostic? {
    // A replacement that cannot be converted fails here instead of being dropped. The diagnostic's
    // own offset goes through the same byte-to-char map, keyed by file path.
    val clangTidyReplacements = Replacements?.map { it.toClangTidyReplacement(byteToCharOffsetMap)!! } ?: emptyList()
    val offset = getCharOffset(FilePath!!, FileOffset, byteToCharOffsetMap)
    return ClangTidyDiagnostic(Message!!, DiagnosticName!!, FilePath!!, offset, emptyList(), clangTidyReplacements, null)
  }

  override fun addOffsets(fileToByteOffset: MutableMap<String, SortedSet<Int>>) {
    // Records the start and end byte offsets of each replacement so the later map covers both
    // ends. For example, Offset 10 with Length 4 adds 10 and 14.
    ByteToCharOffsetMapBuilder.addOffset(FilePath!!, FileOffset, fileToByteOffset)
    Replacements?.forEach {
      ByteToCharOffsetMapBuilder.addOffset(it.FilePath!!, it.Offset, fileToByteOffset)
      ByteToCharOffsetMapBuilder.addOffset(it.FilePath!!, it.Offset + it.Length, fileToByteOffset)
    }
  }
}
