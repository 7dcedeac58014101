package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.jetbrains.cidr.lang.OCLanguageKind

/**
 * One customized compiler settings entry of a configuration (default, language or source file level) with the settings it
 * resolves to after inheriting the language and default levels.
 */
data class UniqueCompilerSettings(
  val languageKind: OCLanguageKind?,
  val file: VirtualFilePointer?,
  val originalSettings: CompilerSettingsData,
  val mergedSettings: CompilerSettingsData,
)
