/*
 * Holds one clang-tidy diagnostic whose message, path, offset and replacements are nested in a
 * DiagnosticMessage, and converts it to a ClangTidyDiagnostic. The work follows the same steps as
 * the flat form: validate, remap overlay paths, collect byte offsets, then convert using the
 * byte-to-character map. Every override after isValid reaches into DiagnosticMessage with !!, so
 * it relies on isValid having confirmed that the message and its fields are present.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.openapi.util.io.FileUtil
import java.io.File
import java.util.SortedSet
import kotlin.jvm.JvmField

class YamlDiagnosticV2 : YamlDiagnostic() {
  @JvmField
  var DiagnosticName: String? = null

  @JvmField
  var DiagnosticMessage: YamlDiagnosticMessage? = null

  @JvmField
  var Notes: List<Note>? = null

  override fun isValid(): Boolean {
    // A missing DiagnosticMessage fails validation before its fields are read, and a null
    // replacement list still counts as valid.
    return !DiagnosticName.isNullOrEmpty() && DiagnosticMessage != null && !DiagnosticMessage!!.FilePath.isNullOrEmpty() &&
           !DiagnosticMessage!!.Message.isNullOrEmpty() && DiagnosticMessage!!.FileOffset >= 0 &&
           (DiagnosticMessage!!.Replacements?.all { it.isValid() } ?: true)
  }

  override fun isSuppressed(): Boolean {
    return DiagnosticName!!.startsWith("clang-diagnostic")
  }

  override fun appliedToSourceFile(sourceFilePath: String): Boolean {
    return FileUtil.pathsEqual(DiagnosticMessage!!.FilePath, sourceFilePath)
  }

  override fun mapOverlaysToSourceFiles(overlayMapping: OverlayMapping) {
    val diagnosticFile = File(DiagnosticMessage!!.FilePath!!)
    if (overlayMapping.hasSourceFile(diagnosticFile)) {
      // Rewrites the nested path in place, so later calls to appliedToSourceFile and
      // toClangTidyDiagnostic see the source path rather than the overlay path.
      DiagnosticMessage!!.FilePath = overlayMapping.getSourceFile(diagnosticFile)!!.path
    }
    DiagnosticMessage!!.Replacements?.forEach { replacement ->
      val replacementFile = File(replacement.FilePath!!)
      if (overlayMapping.hasSourceFile(replacementFile)) {
        replacement.FilePath = overlayMapping.getSourceFile(replacementFile)!!.path
      }
    }
  }

  override fun toClangTidyDiagnostic(byteToCharOffsetMap: Map<String, Map<Int, Int>>): ClangTidyDiagnostic? {
    val replacements = DiagnosticMessage?.Replacements?.map { replacement ->
      replacement.toClangTidyReplacement(byteToCharOffsetMap)!!
    } ?: listOf()
    // The byte offset is looked up under the already remapped path, which must match the key
    // addOffsets used.
    val offset = getCharOffset(DiagnosticMessage!!.FilePath!!, DiagnosticMessage!!.FileOffset, byteToCharOffsetMap)
    return ClangTidyDiagnostic(DiagnosticMessage!!.Message!!, DiagnosticName!!, DiagnosticMessage!!.FilePath!!, offset, replacements)
  }

  override fun addOffsets(fileToByteOffset: MutableMap<String, SortedSet<Int>>) {
    ByteToCharOffsetMapBuilder.addOffset(DiagnosticMessage!!.FilePath!!, DiagnosticMessage!!.FileOffset, fileToByteOffset)
    DiagnosticMessage!!.Replacements?.forEach {
      ByteToCharOffsetMapBuilder.addOffset(it.FilePath!!, it.Offset, fileToByteOffset)
      // Both ends of each replacement are registered, so that start and end can each be converted
      // to character offsets.
      ByteToCharOffsetMapBuilder.addOffset(it.FilePath!!, it.Offset + it.Length, fileToByteOffset)
    }
  }
}
