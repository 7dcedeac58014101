package com.jetbrains.cidr.lang.workspace.model

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.CompilerSettingsData
import com.jetbrains.cidr.lang.workspace.ConfigurationData
import com.jetbrains.cidr.lang.workspace.WorkspaceStateHolder
import com.jetbrains.cidr.lang.workspace.compiler.CUDAToolkitInfo
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath

private val LOG: Logger = fileLogger()

/**
 * Replaces the entities of the workspace clients with the given [clientKeys] by those from [replacement].
 *
 * Each workspace client has its own [OCStorageEntitySource] based on its key, so its entities can be replaced
 * in a single operation.
 */
fun MutableEntityStorage.replaceOCWorkspaceClients(clientKeys: Set<String>, replacement: MutableEntityStorage) {
  replaceBySource(
    sourceFilter = { it is OCStorageEntitySource && it.clientKey in clientKeys },
    replaceWith = replacement,
  )
}

/**
 * Populates this [MutableEntityStorage] with entities that describe workspace objects obtained from OC Workspace client.
 */
fun MutableEntityStorage.addOCWorkspaceClient(
  clientKey: String,
  holder: WorkspaceStateHolder,
  urlManager: VirtualFileUrlManager,
  moduleId: ModuleId?,
) {
  // One source per client key lets replaceOCWorkspaceClients swap all of this client's entities in
  // a single replaceBySource.
  val source = OCStorageEntitySource(clientKey)
  // Digests of settings entities already added in this call. It is shared by all configurations of
  // the client, so equal settings are stored once per client.
  val pooled = HashSet<String>()
  val storedSettings = StoredSettingsPool()

  val configurations = holder.snapshots.map { snapshot ->
    val data = snapshot.data
    val searchRoots = mergedSearchRoots(data, urlManager)
    // Taking one snapshot of the entries keeps the file URL list and the source data list below in
    // the same order, so index i in both describes the same file.
    val sources = data.sourcesData.entries.toList()
    createOCResolveConfigurationStorageEntity(
      data.id,
      data.configName,
      data.fileSeparators,
      settingsRef(storedSettings, pooled, this, clientKey, source, data.defaultCompilerSettings),
      data.languagesData.map { (languageKind, settings) ->
        OCLanguageSettingsValue(languageKind.id, settingsRef(storedSettings, pooled, this, clientKey, source, settings))
      },
      (data.calculatedEnabledLanguages ?: emptySet()).map { it.id },
      sources.map { urlManager.storeAndGet(it.key.url) },
      sources.map {
        OCSourceDataValue(it.value.languageKind.id, settingsRef(storedSettings, pooled, this, clientKey, source, it.value.compilerSettings))
      },
      searchRoots.userHeaderSearchRoots,
      searchRoots.headerSearchRoots,
      searchRoots.moduleSearchPaths,
      source,
    ) {
      variant = data.variant?.let { OCVariantValue(it.parts) }
    }
  }

  addEntity(createOCWorkspaceClientEntity(
    clientKey,
    holder.workspaceData.clientVersion,
    holder.workspaceData.rootsFromEntities,
    source,
  ) {
    this.moduleId = moduleId
    this.configurations = configurations
  })
}

/**
 * Collects the header and module search roots of all compiler settings of [data] that have a language kind.
 */
private fun mergedSearchRoots(data: ConfigurationData, urlManager: VirtualFileUrlManager): MergedSearchRoots {
  // Linked sets drop roots repeated across settings and keep first-seen order.
  val userHeaderSearchRoots = LinkedHashSet<String>()
  val headerSearchRoots = LinkedHashSet<String>()
  val moduleSearchPaths = LinkedHashSet<String>()

  for ((languageKind, _, compilerSettings) in data.processAllCompilerSettings()) {
    // Settings without a language kind contribute no roots.
    val forLanguage = languageKind ?: continue

    // The first level with a non-null list wins whole, with no union across levels. A non-null
    // empty list at source level hides language and default paths.
    for (headerSearchPath in data.mergedField(forLanguage, compilerSettings) { it.headerSearchPaths } ?: emptyList()) {
      val container = if (headerSearchPath.kind == HeadersSearchPath.Kind.USER) userHeaderSearchRoots else headerSearchRoots
      container.add(headerSearchPath.url)
    }

    val paths = data.mergedField(forLanguage, compilerSettings) { it.moduleSearchPaths } ?: emptyList()
    // Module paths are file paths and need converting to URLs. Header search paths are already
    // URLs.
    paths.mapTo(moduleSearchPaths) { VfsUtilCore.pathToUrl(it.modulePath.toString()) }
  }

  return MergedSearchRoots(
    userHeaderSearchRoots = userHeaderSearchRoots.map(urlManager::storeAndGet),
    headerSearchRoots = headerSearchRoots.map(urlManager::storeAndGet),
    moduleSearchPaths = moduleSearchPaths.map(urlManager::storeAndGet),
  )
}

/**
 * Finds a value of a compiler settings [field] that is inherited with the levels: source -> language -> default
 * settings.
 */
private inline fun <T> ConfigurationData.mergedField(
  languageKind: OCLanguageKind,
  sourceSettings: CompilerSettingsData,
  field: (CompilerSettingsData) -> T?,
): T? = sourceSettings.let(field)
  ?: languagesData[languageKind]?.let(field)
  ?: field(defaultCompilerSettings)

/**
 * Unlike the entity id, this key includes the language kind, so equal settings under different
 * languages get different keys.
 */
fun cachingKeyOf(languageKind: OCLanguageKind?, settings: CompilerSettingsData, pool: StoredSettingsPool): String =
  pool.of(settings).digest(languageKind?.id)

/**
 * Encodes computed compiler features for persisting in a workspace model entity.
 * The result is sorted by feature id.
 */
internal fun encodeFeatures(features: Map<OCCompilerFeatures.Type<*>, Any?>): List<OCCompilerFeature> =
  features
    .mapNotNull { (type, value) -> encodeFeature(type, value) }
    .sortedBy { it.id }

private fun encodeFeature(type: OCCompilerFeatures.Type<*>, value: Any?): OCCompilerFeature? {
  if (value == null) return null
  val id = type.id
  return when (value) {
    is Boolean -> OCCompilerFeature.Flag(id, value)
    is Short -> OCCompilerFeature.Size(id, value)
    is String -> OCCompilerFeature.Text(id, value)
    is OCCompilerKind -> OCCompilerFeature.Text(id, value.id.toString())
    is Enum<*> -> OCCompilerFeature.Text(id, value.name)
    is CidrCompilerSwitches -> OCCompilerFeature.Switches(id, value.getList(CidrCompilerSwitches.Format.RAW))
    is CUDAToolkitInfo -> OCCompilerFeature.Cuda(id, value.installPath, value.isWslInstall)
    else -> {
      // Unencodable values are dropped from the persisted list.
      LOG.error("No encoding for the compiler feature '$id' of ${value.javaClass.name}. The feature is lost on the next load.")
      null
    }
  }
}

/**
 * Returns a workspace model ref to compiler settings with the same content. Adds its entity only if there is
 * no equal one in the current serialization.
 */
private fun settingsRef(
  storedSettings: StoredSettingsPool,
  pooled: HashSet<String>,
  storage: MutableEntityStorage,
  clientKey: String,
  source: OCStorageEntitySource,
  data: CompilerSettingsData,
): OCSettingsRefValue {
  val values = storedSettings.of(data)
  // The entity id leaves out the language kind, so equal settings shared by several languages map
  // to one entity.
  val digest = values.digest(null)
  // Only the first settings with a given digest adds an entity. Later equal settings reuse it
  // through the same (clientKey, digest) id.
  if (pooled.add(digest)) {
    storage.addEntity(values.toEntity(clientKey, digest, source))
  }
  return OCSettingsRefValue(
    OCCompilerSettingsId(clientKey, digest),
    data.calculatedCompilerKey?.value,
    data.calculatedIndexingCluster?.value,
  )
}
