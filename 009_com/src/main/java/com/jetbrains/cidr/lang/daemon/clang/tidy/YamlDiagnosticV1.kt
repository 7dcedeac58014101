/*
 * Holds one clang-tidy diagnostic whose message, path, offset and replacements sit directly on the
 * object, and turns it into a ClangTidyDiagnostic. isValid must pass first, because the other
 * overrides dereference these fields with !! and throw otherwise. mapOverlaysToSourceFiles
 * rewrites overlay paths in place. addOffsets records the byte positions needing conversion.
 * toClangTidyDiagnostic then reads a byte-to-character map to produce character offsets.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.openapi.util.io.FileUtil
import java.io.File
import java.util.SortedSet
import kotlin.jvm.JvmField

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
    // A null Replacements list counts as valid, while an empty name, message or path, or a
    // negative offset, rejects the record.
    return !DiagnosticName.isNullOrEmpty() && !FilePath.isNullOrEmpty() && !Message.isNullOrEmpty() && FileOffset >= 0 &&
           (Replacements?.all { it.isValid() } ?: true)
  }

  override fun isSuppressed(): Boolean {
    return DiagnosticName!!.startsWith("clang-diagnostic")
  }

  override fun appliedToSourceFile(sourceFilePath: String): Boolean {
    // Compares the stored path, so it sees the real source path only if mapOverlaysToSourceFiles
    // ran before it.
    return FileUtil.pathsEqual(FilePath, sourceFilePath)
  }

  override fun mapOverlaysToSourceFiles(overlayMapping: OverlayMapping) {
    val diagnosticFile = File(FilePath!!)
    if (overlayMapping.hasSourceFile(diagnosticFile)) {
      // The path changes only when the mapping knows a source for it, so paths outside any overlay
      // stay unchanged.
      FilePath = overlayMapping.getSourceFile(diagnosticFile)!!.path
    }
    Replacements?.forEach { replacement ->
      val replacementFile = File(replacement.FilePath!!)
      if (overlayMapping.hasSourceFile(replacementFile)) {
        replacement.FilePath = overlayMapping.getSourceFile(replacementFile)!!.path
      }
    }
  }

  override fun toClangTidyDiagnostic(byteToCharOffsetMap: Map<String, Map<Int, Int>>): ClangTidyDiagnostic? {
    val replacements = Replacements?.map { replacement ->
      replacement.toClangTidyReplacement(byteToCharOffsetMap)!!
    } ?: listOf()
    val offset = getCharOffset(FilePath!!, FileOffset, byteToCharOffsetMap)
    return ClangTidyDiagnostic(Message!!, DiagnosticName!!, FilePath!!, offset, replacements)
  }

  override fun addOffsets(fileToByteOffset: MutableMap<String, SortedSet<Int>>) {
    ByteToCharOffsetMapBuilder.addOffset(FilePath!!, FileOffset, fileToByteOffset)
    Replacements?.forEach {
      ByteToCharOffsetMapBuilder.addOffset(it.FilePath!!, it.Offset, fileToByteOffset)
      // The end of each replacement is recorded too: Offset 10 with Length 4 also adds byte 14.
      ByteToCharOffsetMapBuilder.addOffset(it.FilePath!!, it.Offset + it.Length, fileToByteOffset)
    }
  }
}
