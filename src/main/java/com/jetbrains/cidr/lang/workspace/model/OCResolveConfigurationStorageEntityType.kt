/*
 * Registers the resolve-configuration entity with the workspace storage by naming its
 * implementation and builder classes. It also offers a factory that fills a builder in one call.
 * Callers pass every required field plus an entity source. List arguments are converted to
 * workspace lists, then an optional init block adjusts the builder before it is returned; the
 * factory itself puts nothing into a storage.
 */
package com.jetbrains.cidr.lang.workspace.model

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.impl.containers.toMutableWorkspaceList
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.jetbrains.cidr.lang.OCLanguageId
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators
import com.jetbrains.cidr.lang.workspace.model.impl.OCResolveConfigurationStorageEntityImpl

/**
 * The two overrides tell the EntityType base which implementation class and which builder class
 * back this entity kind.
 */
object OCResolveConfigurationStorageEntityType : EntityType<OCResolveConfigurationStorageEntity, OCResolveConfigurationStorageEntityBuilder>() {
  override fun getEntityImplClass(): Class<out WorkspaceEntity> {
    return OCResolveConfigurationStorageEntityImpl::class.java
  }

  override fun getEntityImplBuilderClass(): Class<out WorkspaceEntity.Builder<*>> {
    return OCResolveConfigurationStorageEntityImpl.Builder::class.java
  }

  /**
   * Invoking the object like a constructor yields a builder; every parameter except init has no
   * default, so no required property can be left unset.
   */
  operator fun invoke(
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
    init: (OCResolveConfigurationStorageEntityBuilder.() -> Unit)? = null,
  ): OCResolveConfigurationStorageEntityBuilder {
    val builder = builder()
    builder.configurationId = configurationId
    builder.configName = configName
    builder.fileSeparators = fileSeparators
    builder.defaultSettings = defaultSettings
    // Plain lists are converted with toMutableWorkspaceList because the builder's list properties
    // take that type; the six list fields below follow the same rule.
    builder.languageSettings = languageSettings.toMutableWorkspaceList()
    builder.enabledLanguages = enabledLanguages.toMutableWorkspaceList()
    builder.sourceUrls = sourceUrls.toMutableWorkspaceList()
    builder.sourceData = sourceData.toMutableWorkspaceList()
    builder.userHeaderSearchRoots = userHeaderSearchRoots.toMutableWorkspaceList()
    builder.headerSearchRoots = headerSearchRoots.toMutableWorkspaceList()
    builder.moduleSearchPaths = moduleSearchPaths.toMutableWorkspaceList()
    builder.entitySource = entitySource
    // init runs last, after all required fields are set, so it can read or overwrite any of them;
    // a null init leaves the builder exactly as filled above.
    init?.invoke(builder)
    return builder
  }
}
