package com.jetbrains.cidr.lang.daemon.clang.clangd

import com.intellij.openapi.vfs.VirtualFile

/**
 * A file as a clangd location names it: the path as given, and the file found there (null when
 * there is none).
 */
internal data class FileInfo(val filePath: String, val file: VirtualFile?)

/**
 * A source range parsed from a clangd location: 1-based lines and columns, and the mode text that
 * may follow it.
 */
internal data class ParsedLocation(
  val fileInfo: FileInfo,
  val line1: Int,
  val line2: Int,
  val col1: Int,
  val col2: Int,
  val mode: String?,
)
