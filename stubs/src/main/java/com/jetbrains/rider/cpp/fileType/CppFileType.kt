// Stand-in for the C++ language engine's CppFileType: the file type the engine gives C and C++ sources.
package com.jetbrains.rider.cpp.fileType

import com.intellij.openapi.fileTypes.LanguageFileType

object CppFileType : LanguageFileType(CppLanguage) {
  override fun getName(): String = "C++"

  override fun getDescription(): String = "C/C++ source"

  override fun getDefaultExtension(): String = "cpp"

  override fun getIcon(): javax.swing.Icon? = null
}
