package com.jetbrains.cidr.lang.daemon.clang.tidy

import java.io.File

/**
 * Which overlay file (an unsaved copy handed to clang-tidy) stands for which source file.
 */
class OverlayMapping(private val overlayToSource: Map<File, File> = emptyMap()) {
  fun getOverlayFiles(): Collection<File> = overlayToSource.keys

  fun hasSourceFile(overlayFile: File): Boolean = overlayToSource.containsKey(overlayFile)

  fun getSourceFile(overlayFile: File): File? = overlayToSource[overlayFile]
}
