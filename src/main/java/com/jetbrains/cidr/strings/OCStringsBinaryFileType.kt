/*
 * Describes binary strings files. It shares the strings extension with the text type, so the
 * detector, not the extension, tells the two apart.
 */
package com.jetbrains.cidr.strings

import com.intellij.icons.AllIcons
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.jetbrains.cidr.StringsBundle

import javax.swing.Icon

object OCStringsBinaryFileType : LanguageFileType(PlainTextLanguage.INSTANCE, true) {
  override fun getName(): String {
    return "Strings-binary"
  }

  override fun getDescription(): String {
    return StringsBundle.message("file.type.strings.binary")
  }

  override fun getDefaultExtension(): String {
    return "strings"
  }

  override fun getIcon(): Icon {
    return AllIcons.FileTypes.Text
  }
}
