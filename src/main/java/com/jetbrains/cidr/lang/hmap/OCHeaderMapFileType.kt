package com.jetbrains.cidr.lang.hmap

import com.intellij.openapi.fileTypes.FileType
import javax.swing.Icon

/**
 * Clang header maps (.hmap): binary tables from include names to header paths, written by Xcode builds.
 */
object OCHeaderMapFileType : FileType {
  override fun getName(): String = "HeaderMap"

  override fun getDescription(): String = "Clang header map"

  override fun getDefaultExtension(): String = "hmap"

  override fun getIcon(): Icon? = null

  override fun isBinary(): Boolean = true
}
