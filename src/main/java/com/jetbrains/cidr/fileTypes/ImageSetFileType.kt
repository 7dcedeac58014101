package com.jetbrains.cidr.fileTypes

import com.intellij.openapi.fileTypes.DirectoryFileType
import com.jetbrains.cidr.AppCodeBundle
import icons.AppcodeIcons
import javax.swing.Icon

/**
 * A directory file type: an .imageset folder of an asset catalog is one image resource.
 */
object ImageSetFileType : DirectoryFileType {
  override fun getName(): String = "Xcode Image Set"

  override fun getDescription(): String = AppCodeBundle.message("xcode.image.set")

  override fun getDefaultExtension(): String = "imageset"

  override fun getIcon(): Icon? = AppcodeIcons.Assets

  override fun isBinary(): Boolean = true

  override fun isReadOnly(): Boolean = true
}
