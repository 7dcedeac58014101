/*
 * Mutable counterpart of the resolve configuration entity. Each entity property has a writable
 * property here, plus the entity source. The creation and modification helpers hand this builder
 * to callers' lambdas.
 */
package com.jetbrains.cidr.lang.workspace.model

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.jetbrains.cidr.lang.OCLanguageId
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators

@GeneratedCodeApiVersion(3)
interface OCResolveConfigurationStorageEntityBuilder: WorkspaceEntity.Builder<OCResolveConfigurationStorageEntity> {
  override var entitySource: EntitySource
  var configurationId: String
  var configName: String
  var variant: OCVariantValue?
  var fileSeparators: CidrFileSeparators
  var defaultSettings: OCSettingsRefValue
  var languageSettings: List<OCLanguageSettingsValue>
  var enabledLanguages: List<OCLanguageId>
  var sourceUrls: List<VirtualFileUrl>
  var sourceData: List<OCSourceDataValue>
  var userHeaderSearchRoots: List<VirtualFileUrl>
  var headerSearchRoots: List<VirtualFileUrl>
  var moduleSearchPaths: List<VirtualFileUrl>
  /**
   * The parent link is typed as the client's builder rather than its entity, so a configuration
   * can be attached to a client that is still being built.
   */
  var client: OCWorkspaceClientEntityBuilder
}
