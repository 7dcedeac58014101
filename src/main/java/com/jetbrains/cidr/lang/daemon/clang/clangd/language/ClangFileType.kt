/*
 * Describes one shared file type for the light language: name and description come from that
 * language, while the default extension and icon switch between "m" and "cpp" on whether
 * hasAppCode reports true.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.language

import com.intellij.openapi.fileTypes.LanguageFileType
import com.jetbrains.cidr.PluginUtils
import com.jetbrains.cidr.lang.OCFileType
import com.jetbrains.cidr.lang.OCLanguageUtilsBase
import icons.CidrLangIcons.FileTypes
import javax.swing.Icon

class ClangFileType private constructor() : LanguageFileType(OCLanguageUtilsBase.getLightLanguage()), OCFileType {
  companion object {
    /**
     * Sole instance, since the constructor is private.
     */
    val INSTANCE = ClangFileType()
  }

  override fun getName(): String = OCLanguageUtilsBase.getLightLanguage().id
  override fun getDescription(): String = OCLanguageUtilsBase.getLightLanguage().displayName
  override fun getDefaultExtension(): String = if (PluginUtils.hasAppCode()) "m" else "cpp"
  override fun getIcon(): Icon = if (PluginUtils.hasAppCode()) FileTypes.M else FileTypes.Cpp
}
