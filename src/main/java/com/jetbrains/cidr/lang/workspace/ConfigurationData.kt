/*
 * Holds one configuration's compiler settings at three levels (default, per language and per
 * source file), and copies, merges and compares them. unmodifiableCopy interns values and wraps
 * its maps read-only, while mutableCopy builds plain maps. Both copy each source pointer through
 * filePointers. processAllCompilerSettings walks the default, language and source settings in that
 * order, and collectCompilerSettings layers each one over the broader levels. diffWith folds the
 * differences between two instances into a bit mask.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators
import it.unimi.dsi.fastutil.Hash
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenCustomHashMap
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls

class ConfigurationData(
  @NonNls val id: String,
  @Nls val configName: String,
  val variant: OCVariant?,
  @Nls val displayName: String,
  var fileSeparators: CidrFileSeparators,
  var defaultCompilerSettings: CompilerSettingsData,
  var languagesData: Map<OCLanguageKind, CompilerSettingsData>,
  var sourcesData: Map<VirtualFilePointer, SourceData>,
  var calculatedEnabledLanguages: Set<OCLanguageKind>?
) {
  /**
   * Interns the name, variant, separators and enabled-language set, and copies every nested
   * settings object the same way. It wraps both maps with ContainerUtil.unmodifiableOrEmptyMap,
   * and LinkedHashMap keeps the source order. id and displayName pass through unchanged.
   */
  fun unmodifiableCopy(interner: OCWorkspaceInterner, filePointers: OCWorkspaceFilePointers): ConfigurationData {
    return ConfigurationData(
      id,
      interner.intern(configName),
      interner.internNullable(variant),
      displayName,
      interner.intern(fileSeparators),
      defaultCompilerSettings.unmodifiableCopy(interner, filePointers),
      ContainerUtil.unmodifiableOrEmptyMap(
        languagesData.mapValuesTo(HashMap(languagesData.size)) { (_, value) -> value.unmodifiableCopy(interner, filePointers) }
      ),
      ContainerUtil.unmodifiableOrEmptyMap(
        sourcesData.entries.associateTo(LinkedHashMap(sourcesData.size)) { (key, value) ->
          Pair(
            filePointers.copyFor(key, OCWorkspaceFilePointers.Purpose.FOR_SOURCES),
            value.unmodifiableCopy(interner, filePointers)
          )
        }
      ),
      interner.internNullable(calculatedEnabledLanguages)
    )
  }

  /**
   * Reuses scalar values without interning and leaves both maps as mutable HashMap or
   * LinkedHashMap. calculatedEnabledLanguages is set to null, so the copy starts with no
   * calculated language set.
   */
  fun mutableCopy(filePointers: OCWorkspaceFilePointers): ConfigurationData {
    return ConfigurationData(
      id,
      configName,
      variant,
      displayName,
      fileSeparators,
      defaultCompilerSettings.mutableCopy(filePointers),
      languagesData.mapValuesTo(HashMap(languagesData.size)) { (_, value) -> value.mutableCopy(filePointers) },
      sourcesData.entries.associateTo(LinkedHashMap(sourcesData.size)) { (key, value) ->
        Pair(
          filePointers.copyFor(key, OCWorkspaceFilePointers.Purpose.FOR_SOURCES),
          value.mutableCopy(filePointers)
        )
      },
      null
    )
  }

  /**
   * Merging goes from most specific to least: own settings, then the language entry, then the
   * defaults. For a source of kind L, the result is its own settings merged with languagesData[L]
   * and then defaultCompilerSettings. A language entry of kind L is merged with languagesData[L],
   * which is itself, and then with the defaults. The default entry, where both language and file
   * are null, is only copied.
   */
  fun collectCompilerSettings(): Sequence<UniqueCompilerSettings> {
    return processAllCompilerSettings()
      .map { (langKind, file, settings) ->
        var mergedSettings = settings.copyMergedWith(null)   /* prepare copy */

        if (file != null || langKind != null) {
          if (langKind != null) {
            // languagesData can lack langKind; copyMergedWith then receives null, as in the
            // preparing copy above.
            mergedSettings = mergedSettings.copyMergedWith(languagesData[langKind])  /* Merge language settings */
          }
          mergedSettings = mergedSettings.copyMergedWith(defaultCompilerSettings)    /* Merge default settings */
        }

        UniqueCompilerSettings(langKind, file, settings, mergedSettings)
      }
  }

  /**
   * Yields the default settings first, then each language's settings, then each source's settings.
   * Both search-path walkers below use it.
   */
  private fun allSettings(): Sequence<CompilerSettingsData> {
    return sequenceOf(defaultCompilerSettings)
      .plus(languagesData.values)
      .plus(sourcesData.values.asSequence().map { it.compilerSettings })
  }

  fun trackSearchPaths(filePointers: OCWorkspaceFilePointers) {
    allSettings().forEach { it.trackSearchPaths(filePointers) }
  }

  fun followSearchPaths(filePointers: OCWorkspaceFilePointers) {
    allSettings().forEach { it.followSearchPaths(filePointers) }
  }

  /**
   * Each Triple is (language kind, file pointer, settings): both are null for the default entry,
   * and only the file is null for a language entry. The default entry is skipped up front, while
   * language and source entries without custom settings become null and are dropped by
   * filterNotNull. The sequences are lazy, so the checks run on iteration.
   */
  fun processAllCompilerSettings(): Sequence<Triple<OCLanguageKind?, VirtualFilePointer?, CompilerSettingsData>> {
    val defaultStream =
      if (!defaultCompilerSettings.hasCustomSettings()) {
        emptySequence()
      }
      else {
        sequenceOf(Triple(null, null, defaultCompilerSettings))
      }
    val langStream = languagesData.entries.asSequence()
      .map { if (!it.value.hasCustomSettings()) null else Triple(it.key, null, it.value) }
    val sourceStream = sourcesData.entries.asSequence()
      .map {
        val langKind = it.value.languageKind
        val fileSettings = it.value.compilerSettings
        if (!fileSettings.hasCustomSettings()) null else Triple(langKind, it.key, fileSettings)
      }
    return (defaultStream + langStream + sourceStream).filterNotNull()
  }

  /**
   * Returns a bit mask. Bit 1 means the variants differ, bit 4 comes from the separators or the
   * language map, and sourcesDiff contributes bit 2. The bits from
   * defaultCompilerSettings.diffWith are added too. Example: a different variant plus a different
   * source count gives 1 or 2 = 3.
   */
  fun diffWith(other: ConfigurationData): Int {
    var result: Int = 0
    // Compares by identity, so equal but distinct separator instances still set bit 4.
    if (this.fileSeparators !== other.fileSeparators) {
      result = result or 4
    }
    if (this.variant != other.variant) {
      result = result or 1
    }
    result = result or this.defaultCompilerSettings.diffWith(other.defaultCompilerSettings)
    result = result or mapDiff(this.languagesData, other.languagesData, 4) { a, b -> a.diffWith(b) }

    result = result or sourcesDiff(other)
    return result
  }

  private fun sourcesDiff(other: ConfigurationData): Int {
    // A different number of sources returns 2 right away, without comparing any entries.
    if (this.sourcesData.size != other.sourcesData.size) {
      return 2
    }
    // Matches keys by URL, so distinct pointer objects for the same URL count as the same source;
    // a null pointer hashes to 0.
    val strategy = object : Hash.Strategy<VirtualFilePointer> {
      override fun hashCode(o: VirtualFilePointer?): Int = o?.url?.hashCode() ?: 0

      override fun equals(a: VirtualFilePointer?, b: VirtualFilePointer?): Boolean = a?.url == b?.url
    }
    return mapDiff(
      Object2ObjectOpenCustomHashMap(
        this.sourcesData,
        strategy
      ),
      Object2ObjectOpenCustomHashMap(
        other.sourcesData,
        strategy
      ),
      2
    ) { a, b -> a.diffWith(b!!) }
  }
}
