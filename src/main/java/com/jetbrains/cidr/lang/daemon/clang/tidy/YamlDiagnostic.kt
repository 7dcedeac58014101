package com.jetbrains.cidr.lang.daemon.clang.tidy

import java.util.SortedSet

/**
 * One diagnostic of the YAML file clang-tidy writes with --export-fixes. The YAML layout changed
 * between clang-tidy versions, so each layout has its own subclass; check isValid() before the
 * other members.
 */
abstract class YamlDiagnostic {
  abstract fun isValid(): Boolean

  abstract fun isSuppressed(): Boolean

  abstract fun appliedToSourceFile(sourceFilePath: String): Boolean

  abstract fun mapOverlaysToSourceFiles(overlayMapping: OverlayMapping)

  abstract fun toClangTidyDiagnostic(byteToCharOffsetMap: Map<String, Map<Int, Int>>): ClangTidyDiagnostic?

  /**
   * Records every byte offset this diagnostic uses, per file, so a byte-to-char map can be built for them.
   */
  abstract fun addOffsets(fileToByteOffset: MutableMap<String, SortedSet<Int>>)
}

/**
 * The char offset of a byte offset in a file; an offset the map does not know stays as it is.
 */
internal fun getCharOffset(filePath: String, byteOffset: Int, byteToCharOffsetMap: Map<String, Map<Int, Int>>): Int =
  byteToCharOffsetMap[filePath]?.get(byteOffset) ?: byteOffset
