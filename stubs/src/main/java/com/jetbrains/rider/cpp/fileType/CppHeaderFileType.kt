// Stand-in for the C++ language engine's CppHeaderFileType: the file type the engine gives C and C++ headers.
package com.jetbrains.rider.cpp.fileType

import com.intellij.openapi.fileTypes.LanguageFileType

object CppHeaderFileType : LanguageFileType(CppLanguage) {
  override fun getName(): String = "C++ Header"

  override fun getDescription(): String = "C/C++ header"

  override fun getDefaultExtension(): String = "h"

  override fun getIcon(): javax.swing.Icon? = null
}
