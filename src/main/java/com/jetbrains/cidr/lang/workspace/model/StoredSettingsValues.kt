/*
 * Turns one set of compiler settings into stored value objects, gives a hex digest of them for a
 * given language id, and builds a workspace entity from them. fromCompilerSettingsData converts
 * raw data into these values. digest feeds each field into a SettingsDigest in a fixed order.
 * toEntity copies the same values into an entity builder.
 */
package com.jetbrains.cidr.lang.workspace.model

import com.intellij.platform.workspace.storage.EntitySource
import com.jetbrains.cidr.lang.OCLanguageId
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.CompilerSettingsData

class StoredSettingsValues(
  val compiler: OCCompilerValue?,
  val switches: OCSwitchesValue?,
  val defines: OCDefinesValue?,
  val features: OCFeaturesValue?,
  val headerSearchPaths: OCHeaderSearchPathsValue?,
  val embedSearchPaths: OCPathsValue?,
  val moduleSearchPaths: OCPathsValue?,
  val implicitIncludes: OCImplicitIncludesValue?,
  val mappedIncludes: OCMappedIncludesValue?,
) {

  // Digests are cached per language id
  private val digests = HashMap<OCLanguageId?, String>(2)

  /**
   * getOrPut computes the digest once per language id, with null as its own key. The fields are
   * read-only references, so a cached entry is not recomputed. The HashMap has no locking.
   */
  fun digest(languageId: OCLanguageId?): String = digests.getOrPut(languageId) { computeDigest(languageId) }

  private fun computeDigest(languageId: OCLanguageId?): String {
    // The order of the put calls below defines the digest, so reordering, adding or removing a
    // field changes every digest.
    val digest = SettingsDigest().apply {
      putString(languageId?.toString())
      // The single compiler is wrapped in a one-element list so it goes through putCount like the
      // list-valued fields.
      putCount(compiler?.let { listOf(it) }) {
        putString(it.kindId?.toString())
        putString(it.executable)
        putString(it.workingDir)
      }
      putStrings(switches?.switches)
      putStrings(defines?.defines)
      putCount(features?.features) {
        putString(it.id)
        // Each feature's value is written after its id, so two features with the same id but
        // different values give different digests.
        when (it) {
          is OCCompilerFeature.Flag -> putString(it.value.toString())
          is OCCompilerFeature.Size -> putString(it.value.toString())
          is OCCompilerFeature.Text -> putString(it.value)
          is OCCompilerFeature.Switches -> putStrings(it.value)
          is OCCompilerFeature.Cuda -> {
            putString(it.installPath)
            putString(it.isWslInstall.toString())
          }
        }
      }
      putCount(headerSearchPaths?.paths) {
        putString(it.path)
        // Flags are written through toString, so the same path with different flags changes the
        // digest.
        putString(it.flags.toString())
      }
      putStrings(embedSearchPaths?.paths)
      putStrings(moduleSearchPaths?.paths)
      putStrings(implicitIncludes?.urls)
      putCount(mappedIncludes?.includes) {
        putString(it.name)
        putString(it.url)
      }
    }
    return digest.hex()
  }

  /**
   * The builder gets the same value objects, under clientKey and settingsId, with source as the
   * entity source.
   */
  fun toEntity(clientKey: String, settingsId: String, source: EntitySource): OCCompilerSettingsEntityBuilder =
    createOCCompilerSettingsEntity(clientKey, settingsId, source) {
      compiler = this@StoredSettingsValues.compiler
      switches = this@StoredSettingsValues.switches
      defines = this@StoredSettingsValues.defines
      features = this@StoredSettingsValues.features
      headerSearchPaths = this@StoredSettingsValues.headerSearchPaths
      embedSearchPaths = this@StoredSettingsValues.embedSearchPaths
      moduleSearchPaths = this@StoredSettingsValues.moduleSearchPaths
      implicitIncludes = this@StoredSettingsValues.implicitIncludes
      mappedIncludes = this@StoredSettingsValues.mappedIncludes
    }

  companion object {

    /**
     * Each null field in data stays null here. Switches are taken in RAW format. Mapped includes
     * are sorted by key, so the source map's iteration order does not change the stored order or
     * the digest.
     */
    fun fromCompilerSettingsData(data: CompilerSettingsData, encodedFeatures: EncodedFeatures): StoredSettingsValues = StoredSettingsValues(
      compiler = data.compiler?.let { OCCompilerValue(it.kind?.id, it.executable?.path, it.workingDir?.path) },
      switches = data.switches?.let { OCSwitchesValue(it.getList(CidrCompilerSwitches.Format.RAW)) },
      defines = data.defines?.let { OCDefinesValue(it) },
      features = data.features?.let { encodedFeatures.of(it) },
      headerSearchPaths = data.headerSearchPaths?.let { paths -> OCHeaderSearchPathsValue(paths.map { OCHeaderSearchPathValue(it.path, it.flags) }) },
      embedSearchPaths = data.embedSearchPaths?.let { paths -> OCPathsValue(paths.map { it.embedPath.toString() }) },
      moduleSearchPaths = data.moduleSearchPaths?.let { paths -> OCPathsValue(paths.map { it.modulePath.toString() }) },
      implicitIncludes = data.implicitIncludes?.let { pointers -> OCImplicitIncludesValue(pointers.map { it.url }) },
      mappedIncludes = data.mappedIncludes?.let { includes -> OCMappedIncludesValue(includes.entries.sortedBy { it.key }.map { OCMappedIncludeValue(it.key, it.value.url) }) },
    )
  }
}
