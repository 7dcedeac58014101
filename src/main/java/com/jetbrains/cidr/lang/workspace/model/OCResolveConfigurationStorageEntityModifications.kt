/*
 * Gives Kotlin helpers, exposed to Java under this class name, for creating and changing resolve
 * configuration entities. Creation takes every property except the variant and the parent client,
 * which a caller sets through the optional init lambda or afterwards. Modification runs a lambda
 * against the entity's builder inside a mutable storage and returns the resulting entity.
 */
@file:JvmName("OCResolveConfigurationStorageEntityModifications")

package com.jetbrains.cidr.lang.workspace.model

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.jetbrains.cidr.lang.OCLanguageId
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators

//region generated code
//@formatter:off
fun MutableEntityStorage.modifyOCResolveConfigurationStorageEntity(
  entity: OCResolveConfigurationStorageEntity,
  modification: OCResolveConfigurationStorageEntityBuilder.() -> Unit,
): OCResolveConfigurationStorageEntity = modifyEntity(OCResolveConfigurationStorageEntityBuilder::class.java, entity, modification)
//@formatter:on
//endregion

@Suppress("FunctionName")
@JvmOverloads
@JvmName("createOCResolveConfigurationStorageEntity")
fun createOCResolveConfigurationStorageEntity(
  configurationId: String,
  configName: String,
  fileSeparators: CidrFileSeparators,
  defaultSettings: OCSettingsRefValue,
  languageSettings: List<OCLanguageSettingsValue>,
  enabledLanguages: List<OCLanguageId>,
  sourceUrls: List<VirtualFileUrl>,
  sourceData: List<OCSourceDataValue>,
  userHeaderSearchRoots: List<VirtualFileUrl>,
  headerSearchRoots: List<VirtualFileUrl>,
  moduleSearchPaths: List<VirtualFileUrl>,
  entitySource: EntitySource,
  init: (OCResolveConfigurationStorageEntityBuilder.() -> Unit)? = null
): OCResolveConfigurationStorageEntityBuilder {
  // @JvmOverloads lets Java callers omit init, which defaults to null. Every argument is passed
  // through unchanged in declaration order, so any reordering of the parameters must be matched in
  // this call.
  return OCResolveConfigurationStorageEntityType(configurationId, configName, fileSeparators, defaultSettings,
                                                 languageSettings, enabledLanguages, sourceUrls, sourceData,
                                                 userHeaderSearchRoots, headerSearchRoots, moduleSearchPaths,
                                                 entitySource, init)
}
