/*
 * Rebuilds in-memory configuration data from workspace storage entities. decode walks one stored
 * configuration, turning language ids into language kinds, source urls into file pointers, and
 * each settings reference into compiler settings data through the pooled cache. Decoding a
 * settings entity converts compiler identity, switches, defines, search paths, includes and
 * compiler features, and shares header search roots between settings with equal paths. Any id that
 * the current enums or registries do not know raises an error naming the stored value, so a
 * mismatched cache fails instead of producing partial data.
 */
package com.jetbrains.cidr.lang.workspace.model

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.platform.workspace.storage.EntityStorage
import com.jetbrains.cidr.lang.OCLanguageId
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKindProvider
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.CompilerData
import com.jetbrains.cidr.lang.workspace.CompilerSettingsData
import com.jetbrains.cidr.lang.workspace.ConfigurationData
import com.jetbrains.cidr.lang.workspace.OCResolveConfigurationImpl
import com.jetbrains.cidr.lang.workspace.OCVariant
import com.jetbrains.cidr.lang.workspace.OCWorkspaceFilePointers
import com.jetbrains.cidr.lang.workspace.SourceData
import com.jetbrains.cidr.lang.workspace.createHeadersSearchRoot
import com.jetbrains.cidr.lang.workspace.compiler.CUDAToolkitInfo
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSettingsKey
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerId
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.embedRoots.EmbedSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoots
import com.jetbrains.cidr.lang.workspace.moduleRoots.ModuleSearchPath
import java.io.File
import java.nio.file.Path

/**
 * Decodes [OCResolveConfigurationStorageEntity] back into [ConfigurationData].
 *
 * Pooled [OCCompilerSettingsEntity] objects are resolved and decoded once per
 * [storage] snapshot; each use of the same settings instance gets a
 * [CompilerSettingsData.shallowCopy] with the per-configuration calculated
 * compiler key and indexing cluster applied.
 *
 * A single decoder must be used with a single [storage] snapshot: the settings
 * pool is memoized by id without checking the owning storage.
 */
class OCWorkspaceStorageDecoder(
  private val project: Project,
  private val storage: EntityStorage,
  private val filePointers: OCWorkspaceFilePointers,
) {
  // Header search roots are shared between all decoded settings with the same path.
  private val headerRoots = HashMap<HeadersSearchPath, HeadersSearchRoot>()

  /**
   * Keyed by settings id and filled lazily by settings, so each pooled entity is resolved and
   * decoded at most once per decoder; the stored value itself is never returned to callers.
   */
  private val decodedSettings = HashMap<OCCompilerSettingsId, CompilerSettingsData>()

  /**
   * Built on first use from all compiler kind enum values, indexed by id; if two kinds shared an
   * id, associateBy would keep the last.
   */
  private val compilerKinds: Map<OCCompilerId, OCCompilerKind> by lazy {
    OCCompilerKind.values().associateBy { it.id }
  }

  /**
   * Maps every registered feature type by its string id, so stored feature ids can be turned back
   * into typed keys.
   */
  private val featureTypes: Map<String, OCCompilerFeatures.Type<*>> by lazy {
    OCCompilerFeatures.getAllTypes().associateBy { it.id }
  }

  fun decode(entity: OCResolveConfigurationStorageEntity): ConfigurationData {
    // A missing variant stays null; otherwise its stored parts form the variant, which also feeds
    // the display name below.
    val variant = entity.variant?.let { OCVariant(it.parts) }
    // Urls and source data are parallel lists matched by position; zip would silently drop the
    // tail of the longer list, so a length mismatch is rejected first.
    check(entity.sourceUrls.size == entity.sourceData.size) {
      "Configuration '${entity.configurationId}' stores ${entity.sourceUrls.size} source urls " +
      "and ${entity.sourceData.size} source data"
    }
    // The linked map keeps sources in stored order; if two urls yield equal pointers, the later
    // entry replaces the earlier one.
    val sources = LinkedHashMap<VirtualFilePointer, SourceData>(entity.sourceUrls.size)
    for ((url, data) in entity.sourceUrls.zip(entity.sourceData)) {
      sources[pointer(url.url, OCWorkspaceFilePointers.Purpose.FOR_SOURCES)] = SourceData(
        languageKind(data.languageId),
        settings(data.settings)
      )
    }
    // Default, per-language and per-source settings all go through settings, so several references
    // to one pooled id share one decoding but each gets its own copy.
    return ConfigurationData(
      entity.configurationId,
      entity.configName,
      variant,
      OCResolveConfigurationImpl.getConfigurationDisplayName(entity.configName, variant),
      entity.fileSeparators,
      settings(entity.defaultSettings),
      entity.languageSettings.associate { languageKind(it.languageId) to settings(it.settings) },
      sources,
      entity.enabledLanguages.mapTo(HashSet(), ::languageKind)
    )
  }

  private fun languageKind(id: OCLanguageId): OCLanguageKind {
    return OCLanguageKindProvider.findById(id)
           ?: error("Unknown language kind '$id'. " +
                    "The stored entity does not match the current schema. " +
                    "The cache might be outdated.")
  }

  private fun compilerKind(id: OCCompilerId): OCCompilerKind {
    return compilerKinds[id]
           ?: error("Unknown compiler kind '$id'. " +
                    "The stored entity does not match the current schema. " +
                    "The cache might be outdated.")
  }

  private fun settings(ref: OCSettingsRefValue): CompilerSettingsData {
    // A reference whose id is absent from storage fails inside getOrPut, so nothing is cached for
    // that id.
    val pooled = decodedSettings.getOrPut(ref.settingsId) {
      val entity = storage.resolve(ref.settingsId)
                   ?: error("No pooled compiler settings '${ref.settingsId.presentableName}'. " +
                            "The stored entity does not match the current schema. " +
                            "The cache might be outdated.")
      decodeSettings(entity)
    }
    // The copy is needed because the next two lines mutate the result; setting them on the pooled
    // instance would leak one reference's key into every other user of that id.
    val data = pooled.shallowCopy()
    // A null key or cluster in the reference leaves the field null on the copy instead of
    // inheriting a value.
    data.calculatedCompilerKey = ref.compilerKey?.let { CompilerSettingsKey(it) }
    data.calculatedIndexingCluster = ref.indexingCluster?.let { CompilerSettingsKey(it) }
    return data
  }

  private fun decodeSettings(entity: OCCompilerSettingsEntity): CompilerSettingsData {
    // Converted once and used twice below: as the plain path list and as the source of header
    // search roots.
    val headerSearchPaths = entity.headerSearchPaths?.paths
      ?.map { HeadersSearchPath(it.path, it.flags) }
    // Arguments are positional in constructor order; the two trailing nulls leave the last two
    // fields unset.
    return CompilerSettingsData(
      entity.compiler?.let {
        // An unknown kind id fails through compilerKind, while a missing executable or working dir
        // stays null.
        CompilerData(
          it.kindId?.let(::compilerKind),
          it.executable?.let(::File),
          it.workingDir?.let(::File)
        )
      },
      entity.switches?.let { CidrCompilerSwitches(it.switches) },
      entity.defines?.defines,
      entity.features?.let { decodeFeatures(it.features) },
      headerSearchPaths,
      entity.embedSearchPaths?.paths?.map { EmbedSearchPath(Path.of(it)) },
      entity.moduleSearchPaths?.paths?.map { ModuleSearchPath(Path.of(it)) },
      entity.implicitIncludes?.urls
        ?.map { pointer(it, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES) },
      entity.mappedIncludes?.includes
        ?.associate { it.name to pointer(it.url, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES) },
      headerSearchPaths?.let { paths ->
        HeadersSearchRoots.create(paths.map { path ->
          headerRoots.getOrPut(path) {
            // A root is created only for a path not seen before by this decoder and is then reused
            // by later settings.
            createHeadersSearchRoot(project, path, filePointers)
          }
        })
      },
      null,
      null
    )
  }

  /**
   * The purpose argument separates source pointers from include pointers in the shared pointer
   * service.
   */
  private fun pointer(
    url: String,
    purpose: OCWorkspaceFilePointers.Purpose,
  ): VirtualFilePointer = filePointers.createFor(url, purpose)

  private fun decodeFeatures(features: List<OCCompilerFeature>): Map<OCCompilerFeatures.Type<*>, *> {
    // If the same id appears twice, the later feature overwrites the earlier one, so the map holds
    // at most one value per type.
    val result = HashMap<OCCompilerFeatures.Type<*>, Any>(features.size)
    for (feature in features) {
      val type = featureTypes[feature.id]
                 ?: error("Unknown compiler feature '${feature.id}'. " +
                          "The stored entity does not match the current schema. " +
                          "The cache might be outdated.")
      // A known type whose stored value has the wrong shape or an unparsable name gets null from
      // decodeFeature and is reported with the raw feature.
      val value = decodeFeature(type, feature)
                  ?: error("Compiler feature '${feature.id}' cannot take $feature")
      result[type] = value
    }
    return result
  }

  private fun decodeFeature(type: OCCompilerFeatures.Type<*>, feature: OCCompilerFeature): Any? {
    // Exact feature constants are tested first, then broader type categories; the first matching
    // branch wins.
    return when {
      // Enum names must match exactly; an unknown name is caught by runCatching and becomes null,
      // which decodeFeatures turns into an error.
      type == OCCompilerFeatures.LANGUAGE_STANDARD ->
        text(feature)?.let { runCatching { OCLanguageStandard.valueOf(it) }.getOrNull() }
      type == OCCompilerFeatures.CLANG_TARGET -> text(feature)
      type == OCCompilerFeatures.IS_MODULE || type == OCCompilerFeatures.HAS_STD_MODULE_SEARCH_PATHS -> flag(feature)
      // Decodes only when the stored feature is a Cuda feature; any other shape gives null.
      type == OCCompilerFeatures.CUDA_TOOLKIT ->
        (feature as? OCCompilerFeature.Cuda)?.let { CUDAToolkitInfo(it.installPath, it.isWslInstall) }
      type is OCCompilerFeatures.TypeTrait || type is OCCompilerFeatures.Feature -> flag(feature)
      type is OCCompilerFeatures.TypeSize ->
        (feature as? OCCompilerFeature.Size)?.value
      type is OCCompilerFeatures.Diagnostic ->
        text(feature)?.let { runCatching { OCCompilerFeatures.DiagnosticLevel.valueOf(it) }.getOrNull() }
      type is OCCompilerFeatures.HostCompilerFlags ->
        (feature as? OCCompilerFeature.Switches)?.let { CidrCompilerSwitches(it.value) }
      // Unlike compilerKind, an unknown compiler id here yields null, so it is reported as the
      // feature error and not as an unknown compiler kind.
      type is OCCompilerFeatures.HostCompilerKind ->
        text(feature)?.let { compilerKinds[OCCompilerId(it)] }
      else -> error("No decoder for compiler feature '${type.id}'. " +
                    "The stored entity does not match the current schema. " +
                    "The cache might be outdated.")
    }
  }

  /**
   * Both helpers return null when the stored feature has a different shape, which lets each branch
   * reject mismatched values in the same way.
   */
  private fun text(feature: OCCompilerFeature): String? = (feature as? OCCompilerFeature.Text)?.value

  private fun flag(feature: OCCompilerFeature): Boolean? = (feature as? OCCompilerFeature.Flag)?.value
}
