/*
 * Pairs a source's mutable language kind with its compiler settings. The copy methods convert the
 * settings between unmodifiable and mutable forms, and diffWith returns a bit mask of differences.
 */
package com.jetbrains.cidr.lang.workspace

import com.jetbrains.cidr.lang.OCLanguageKind

class SourceData(languageKind: OCLanguageKind, val compilerSettings: CompilerSettingsData) {

  var languageKind: OCLanguageKind = languageKind

  fun unmodifiableCopy(interner: OCWorkspaceInterner, filePointers: OCWorkspaceFilePointers): SourceData {
    return SourceData(languageKind, compilerSettings.unmodifiableCopy(interner, filePointers))
  }

  fun mutableCopy(filePointers: OCWorkspaceFilePointers): SourceData {
    return SourceData(languageKind, compilerSettings.mutableCopy(filePointers))
  }

  fun diffWith(other: SourceData): Int {
    var result = 0

    // Bit 4 flags a language change and is OR-ed with the settings' own bits.
    if (languageKind != other.languageKind) result = result or 4

    result = result or compilerSettings.diffWith(other.compilerSettings)

    return result
  }


}
