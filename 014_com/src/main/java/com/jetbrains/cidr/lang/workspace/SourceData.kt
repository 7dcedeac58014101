/*
 * Pairs a language kind with compiler settings and copies both by delegating to the settings' own
 * copy methods. `diffWith` returns a bit mask that ORs a language-change flag with the settings'
 * own diff bits.
 */
package com.jetbrains.cidr.lang.workspace

import com.jetbrains.cidr.lang.OCLanguageKind

class SourceData(
  var languageKind: OCLanguageKind,
  val compilerSettings: CompilerSettingsData
) {
  fun unmodifiableCopy(internary: Internary, filePointers: OCWorkspaceFilePointers): SourceData =
    SourceData(languageKind, compilerSettings.unmodifiableCopy(internary, filePointers))

  fun mutableCopy(filePointers: OCWorkspaceFilePointers): SourceData =
    SourceData(languageKind, compilerSettings.mutableCopy(filePointers))

  /**
   * Example: same settings but a different language gives 4; language bit 4 is merged with the
   * settings bits.
   */
  fun diffWith(other: SourceData): Int {
    var result = 0
    // flag for a changed language kind
    if (languageKind != other.languageKind) result = result or 4
    result = result or compilerSettings.diffWith(other.compilerSettings)
    return result
  }
}
